/*
 * Walks the object graph from the trailer's Root and Info entries and gives each object saved on
 * its own a new key, numbered 1, 2, 3 in the order first reached, then sets the highest object
 * number to that count. An identity map lets an object reached again keep its first key and ends
 * the walk there, so shared objects and cycles are handled.
 */
package org.brarilio.tools.commons.misc;

import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;

/** Numbers the objects to be saved afresh from 1; the writer would keep their sources' numbers. */
public class ObjectRenumberer {

	public static void renumber(PDDocument doc) {
		Map<COSBase, COSObjectKey> keys = new IdentityHashMap<>();
		Deque<COSBase> todo = new LinkedList<>();
		todo.push(doc.getDocument().getTrailer().getItem(COSName.INFO));
		// Root is pushed last, so it is popped first and gets number 1.
		todo.push(doc.getDocument().getTrailer().getItem(COSName.ROOT));
		while (!todo.isEmpty()) {
			COSBase base = todo.pop();
			COSBase obj = base instanceof COSObject ? ((COSObject) base).getObject() : base;
			if (obj == null) {
				continue;
			}
			// the objects the writer saves on their own
			if (base instanceof COSObject || obj instanceof COSStream
					|| ((obj instanceof COSDictionary || obj instanceof COSArray) && !obj.isDirect())) {
				COSObjectKey key = keys.get(obj);
				if (key != null) {
					base.setKey(key);
					continue;
				}
				// Numbers come from the map's size, so the third object found gets key 3 0.
				key = new COSObjectKey(keys.size() + 1, 0);
				keys.put(obj, key);
				obj.setKey(key);
				base.setKey(key);
			}
			if (obj instanceof COSDictionary) {
				// A dictionary's values go to the tail while array items go to the head, so the
				// order mixes breadth and depth; the numbers depend on it, but their uniqueness
				// does not.
				todo.addAll(((COSDictionary) obj).getValues());
			} else if (obj instanceof COSArray) {
				((COSArray) obj).forEach(todo::push);
			}
		}
		doc.getDocument().setHighestXRefObjectNumber(keys.size());
	}
}
