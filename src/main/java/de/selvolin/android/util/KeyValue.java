package de.selvolin.android.util;

import org.apache.commons.lang.ObjectUtils;

/**
 * This Class is used to Store keys and values in a single Object.
 *
 * It can be used in Adapters (for example in spinner) to manage key - value -
 *      combinations
 *
 * @param <K> Type for the Key
 * @param <V> Type for the Value
 */
public class KeyValue<K,V> implements Comparable<KeyValue<K,V>>
{
    /**
     * Key of the entry
     */
    private final K key;

    /**
     * Value of the entry
     */
    private final V value;

    /**
     * Flag, if the key should also be displayed in a {@linkplain toString() -
     *      String representation}. This is useful for debugging.
     */
    private boolean bolShowKey = false;

    /**
     * Flag, whether the values should be compared by number.
     *
     * If this is false, (comparison is default), then the values are tried to compare by instance-type,
     * if this is not possible, (types are not equal) the values are compared as strings.
     */
    private boolean bolCompareByNumber = false;

    /**
     * Default constructor
     *
     * @param _key Key
     * @param _value value
     */
    public KeyValue(K _key, V _value)
    {
        this.key = _key;
        this.value = _value;
    }

    /**
     * Get the key-value of this entry
     *
     * @return Key
     */
    public K getKey()
    {
        return this.key;
    }

    /**
     * Get the value of this entry
     *
     * @return value
     */
    public V getValue()
    {
        return this.value;
    }

    /**
     * Set the flag, if the key-value should be displayed in the String
     *      representation of the object
     *
     * Default is false
     *
     * @param _bolShowKey new Flag
     */
    public void setShowKey(boolean _bolShowKey)
    {
        this.bolShowKey = _bolShowKey;
    }

    /**
     * Sets, if the Values should be compared by number
     *
     * @see bolCompareByNumber
     *
     * @param _bolCompByNum New flag
     */
    public void setCompareByNumber(boolean _bolCompByNum)
    {
        this.bolCompareByNumber = _bolCompByNum;
    }

    /**
     * Get the String-Representation of the object
     *
     * This returns the value, optionally followed by the key in brackets
     *
     * @return Object as String
     */
    @Override
    public String toString()
    {
        if (!this.bolShowKey)
        {
            // Only display value
            return ObjectUtils.toString(this.value);
        }
        return ObjectUtils.toString(this.value)+" ("+ObjectUtils.toString(this.key)+")";
    }

    /**
     * Override equals.
     *
     * Return false, if the compared object is not of Type KeyValue
     *
     * If the other object is of type KeyValue, compare key-key and value-value.
     *
     * This method never returns true, if key or value are null
     *
     * @param obj comparison object
     *
     * @return true if other keyvalue is equal to this one
     */
    @Override
    public boolean equals(Object obj)
    {
        // Null key or value makes equals false even against itself, so such entries are never
        // found by contains or remove in a collection.
        if ((this.key==null)||(this.value==null))
        {
            return false;
        }

        // Not of type KeyValue, never equal
        if (!(obj instanceof KeyValue<?, ?> ))
        {
            return false;
        }
        KeyValue<?, ?> objComp = (KeyValue<?, ?>) obj;
        // Compare key-key and value-value
        if ((this.key.equals(objComp.getKey())) && (this.value.equals(objComp.getValue())))
        {
            return true;
        }
        return false;
    }

    /**
     * Override
     *
     * @return hashcode of the object
     */
    @Override
    public int hashCode()
    {
        int hash = 5;
        // Null key or value hashes as 0 here, while equals rejects them; equal entries still get
        // equal hashes since both fields take part.
        hash = 83 * hash + ((this.key != null) ? this.key.hashCode() : 0);
        hash = 83 * hash + ((this.value != null) ? this.value.hashCode() : 0);
        return hash;
    }

    /**
     * Override compareTo, compares the values.
     *
     * If the value-class implements comparable, compares the values (by value)
     *
     * Otherwise compare the values by string-representation
     *
     * If values are null, empty string is used as value
     *
     * @param objValCompare Second comparable object
     *
     * @return difference of the objects (see Comparable)
     */
    @Override
    public int compareTo(KeyValue<K,V> objValCompare)
    {
        if (this.bolCompareByNumber)
        {
            return this.compareToByNumber(objValCompare);
        }

        Object objValue = this.value;
        if (objValue==null)
        {
            // Use empty string
            objValue = "";
        }
        Object objCompValue = objValCompare.getValue();
        if (objCompValue==null)
        {
            // Use empty string
            objCompValue = "";
        }
        // Is value Comparable?
        if (!objValue.getClass().equals(objCompValue.getClass()) || !(objValue instanceof Comparable))
        {
            // Not the same instance type or not comparable --> Compare as String
            return objValue.toString().compareTo(objCompValue.toString());
        }
        // Strings compare case-insensitively by lowercasing both sides, so "apple" sorts before
        // "Banana".
        if (objValue instanceof String)
        {
            // Only the receiver's flag counts: if the other entry compares by number and this one
            // does not, a.compareTo(b) and b.compareTo(a) can disagree.
            return objValue.toString().toLowerCase().compareTo(objCompValue.toString().toLowerCase());
        }
        return ((Comparable) objValue).compareTo(objCompValue);
    }

    /**
     * Compare by number
     *
     * NOTE: This may not work as expected, if the Long is converted to a double.
     *
     * WORKAROUND: make a copy of this class and convert to BigDecimal
     *
     * @param objValCompare Other object
     *
     * @return Comparison result
     */
    private int compareToByNumber(KeyValue<K, V> objValCompare)
    {
        Object objValue = this.value;
        // A null value is treated as 0, so it sorts between negative and positive numbers, unlike
        // the empty string used by compareTo.
        if (objValue==null)
        {
            // Use zero
            objValue=0;
        }
        Object objCompValue = objValCompare.getValue();
        if (objCompValue==null)
        {
            // Use zero
            objCompValue=0;
        }
        double dblValue = this.getDoubleValue(objValue);
        double dblCompValue = this.getDoubleValue(objCompValue);

        // Explicit comparisons avoid the truncation and overflow of casting a double difference to
        // int; NaN on either side yields 0.
        if (dblValue > dblCompValue)
        {
            return 1;
        }
        if (dblValue < dblCompValue)
        {
            return -1;
        }
        return 0;
    }

    /**
     * Get the double value from object.
     *
     * Try to parse the string representation
     *
     * on error: repeat, with last character cut off
     *
     *
     * @param obj Object to parse
     *
     * @return double value
     */
    private double getDoubleValue(Object obj)
    {
        if (obj==null)
        {
            return 0;
        }
        if (obj instanceof Number)
        {
            return ((Number)obj).doubleValue();
        }
        String strObj = obj.toString();

        double dblNum=0;
        // Tries ever shorter prefixes of the text: "12.5kg" fails, then "12.5k", then "12.5"
        // parses to 12.5. The empty string is never tried.
        for (int i=0;i<strObj.length();i++)
        {
            String strNum = strObj.substring(0,strObj.length()-i);
            try {
                dblNum = Double.parseDouble(strNum);
                return dblNum;
            } catch (NumberFormatException e) {}
        }

        // Reached only when no prefix parses, for example "abc", and then it returns 0.
        return dblNum;
    }
}
