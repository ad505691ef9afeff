package org.brarilio.tools.commons.einvoice;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The texts of the rendered invoice: a built-in set for the language (de, else en), replaced by
 * those of a label file. A label file has the built-in sets' form: "key=text" lines in UTF-8.
 */
public class Labels {

	private static final String EN = "invoice=Invoice\nnumber=Invoice number\ndate=Date\ndueDate=Due date\n"
			+ "vatId=VAT ID\ntaxNumber=Tax number\npos=Pos.\ndescription=Description\nquantity=Quantity\nunit=Unit\n"
			+ "price=Unit price\nvatRate=VAT\namount=Amount\nnet=Net total\nvat=VAT\ntotal=Total\n"
			+ "terms=Payment terms\niban=IBAN\ndateFormat=yyyy-MM-dd\n"
			+ "unit.H87=pcs\nunit.C62=pcs\nunit.HUR=h\nunit.DAY=days\nunit.KGM=kg\nunit.MTR=m\nunit.LS=lump sum\n";
	private static final String DE = "invoice=Rechnung\nnumber=Rechnungsnummer\ndate=Rechnungsdatum\ndueDate=Fällig am\n"
			+ "vatId=USt-IdNr.\ntaxNumber=Steuernummer\npos=Pos.\ndescription=Beschreibung\nquantity=Menge\nunit=Einheit\n"
			+ "price=Einzelpreis\nvatRate=USt.\namount=Betrag\nnet=Nettobetrag\nvat=Umsatzsteuer\ntotal=Gesamtbetrag\n"
			+ "terms=Zahlungsbedingungen\niban=IBAN\ndateFormat=dd.MM.yyyy\n"
			+ "unit.H87=Stk.\nunit.C62=Stk.\nunit.HUR=Std.\nunit.DAY=Tage\nunit.KGM=kg\nunit.MTR=m\nunit.LS=pauschal\n";

	private final Properties loaded = new Properties();

	public void loadFromFile(File file) throws IOException {
		try (Reader r = Files.newBufferedReader(file.toPath())) {
			loaded.load(r);
		}
	}

	/** The text for the key, or null. */
	String get(String key, String langCode) {
		Matcher m = Pattern.compile("(?m)^" + Pattern.quote(key) + "=(.*)$")
				.matcher(langCode.toLowerCase().startsWith("de") ? DE : EN);
		return loaded.getProperty(key, m.find() ? m.group(1) : null);
	}
}
