/*
 * Keeps attributes as a singly linked list threaded through each Attribute's sibling link, with
 * first and last pointers so that both appending and prepending take constant time. Iteration
 * follows the next links from first, and toMap flattens the list into name/value pairs.
 */
package nu.bi.coreapp.treebuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class AttributeList {
    public static class AttributeIterator implements Iterator<Object> {
        public Attribute current = null;

        public AttributeIterator(Attribute first) {
            current = first;
        }

        @Override
        public boolean hasNext() { return current != null; }

        @Override
        public Object next() throws NoSuchElementException {
            if (current==null)
                throw new NoSuchElementException();
            Attribute ret = current;
            current = current.getNext();
            return ret;
        }

        @Override
        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException() ;
        }
    }

    public Attribute first = null;
    public Attribute last = null;

    public AttributeList() {
    }

    /**
     * Null is ignored. last must always point at the tail, because the next append links from it.
     */
    public void append(Attribute a) {
        if (a!=null) {
            if (first == null)
                first = a;
            else
                last.setNext(a);
            last = a;
        }
    }

    public Iterator getIterator() {
        return new AttributeIterator(first);
    }

    public boolean hasAttributes() {
        return first != null;
    }

    /**
     * Prepending changes last only when the list was empty, so a following append still goes to
     * the true tail.
     */
    public void insert(Attribute a) {
        if (a!=null)
            if (first == null)
                first = last = a;
            else {
                a.setNext(first);
                first = a;
            }
    }

    /**
     * If two attributes share a name, the later one in the list overwrites the earlier value in
     * the map.
     */
    public HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator it = getIterator();
        while (it.hasNext())
        {
            Attribute a = (Attribute) it.next();
            map.put(a.getName(), a.getValue());
        }

        return map;
    }
}
