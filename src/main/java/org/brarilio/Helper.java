/*
 * Static start-up helpers shared by the command-line tools, each of which calls both before
 * reading its arguments. One rewrites mis-decoded arguments in place; the other points the AWT
 * assistive-technologies property at an empty provider class.
 */
package org.brarilio;

import java.io.UnsupportedEncodingException;

import org.brarilio.misc.EmptyAccessibilityProvider;

public class Helper
{
    // re-decodes the args as UTF-8 when the ANSI code page is UTF-8
    // but the JVM decoded them with another encoding
    public static void fixCmdLineArgsEnc(String args[])
    {
        if (args == null || args.length == 0)
        {
            return;
        }

        String jnu = System.getProperty("sun.jnu.encoding");
        String acp = System.getProperty("windows.acp");
        // Without both properties nothing is changed.
        if (jnu == null || acp == null)
        {
            return;
        }
        if (acp.equals("65001"))
        {
            if (!jnu.equalsIgnoreCase("UTF-8") && !jnu.equalsIgnoreCase("UTF8"))
            {
                System.err.println("Reencode args, jnu=" + jnu + ", acp=" + acp);
                for (int i=0; i<args.length; i++)
                {
                    try
                    {
                        // Recovers the raw bytes with the JVM's encoding and decodes them again as
                        // UTF-8: with jnu Cp1252, an argument read as "Ã¤" has the bytes C3 A4 and
                        // becomes "ä".
                        byte[] bstr = args[i].getBytes(jnu);
                        args[i] = new String(bstr, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // An argument that fails keeps its original value.
                        System.err.println("Failed reencoding arg; " + args[i]);
                    }
                }
            }
        }
    }

    public static void setEmptyAccessibilityProvider()
    {
        System.setProperty("javax.accessibility.assistive_technologies", EmptyAccessibilityProvider.class.getName());
    }
}
