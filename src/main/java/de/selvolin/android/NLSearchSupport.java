package de.selvolin.android;

import de.selvolin.android.baumkontrolle.dao.CommonDao;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.search.SearchSupport;

import java.util.ArrayList;
import java.util.List;

public class NLSearchSupport extends SearchSupport {

    public static final String _LIKE_ = " like ";

    /**
     * Doubles single quotes so that the value can be placed inside a quoted SQL literal.
     */
    private static String escapeQuotes(String value) {
        // Doubling the quotes keeps the value inside one SQL literal. Example: O'Neil becomes
        // O''Neil.
        return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Creates an " in (...)" fragment from the quoted values.
     * @param features
     * @return
     */
    public static String createInFilter(ArrayList<String> features) {
        StringBuilder filterList = new StringBuilder("(");
        if (features != null) {
            StringBuilder sbu = new StringBuilder();
            // An empty list gives -1 here and the result " in ()". A null list gives the same, and
            // many databases reject that as SQL.
            int endIndex = features.size()-1;
            int i=0;
            for (String f : features) {
                sbu.append("'");
                sbu.append(escapeQuotes(f));
                sbu.append("'");
                // No comma follows the last value. Example: a and b give " in ('a','b')".
                if(i<endIndex)
                  sbu.append(",");
                i++;
            }
            filterList.append(sbu);
        }
        filterList.append(")");
        return " in " + filterList;
    }
    
    
    /**
     * Creates an " in (...)" fragment from the quoted values.
     * @param features
     * @return
     */
    public static String createInFilter(String[] features) {
        StringBuilder filterList = new StringBuilder("(");
        if (features != null) {
            StringBuilder sbu = new StringBuilder();
            int endIndex = features.length-1;
            int i=0;
            for (String f : features) {
                sbu.append("'");
                sbu.append(escapeQuotes(f));
                sbu.append("'");
                if(i<endIndex)
                  sbu.append(",");
                i++;
            }
            filterList.append(sbu);
        }
        filterList.append(")");
        return " in " + filterList;
    }
    
    /**
     * Creates an " in (...)" fragment from the quoted values, separated by ','.
     * @param features
     * @return
     */
    public static String createInFilterWithHyphens(String[] features) {
        StringBuilder filterList = new StringBuilder("(");
        if (features != null) {
            StringBuilder sbu = new StringBuilder();
            int endIndex = features.length-1;
            int i=0;
            for (String f : features) {
                sbu.append("'");
                sbu.append(escapeQuotes(f));
                sbu.append("'");
                if(i<endIndex)
                  sbu.append(",");
                i++;
            }
            filterList.append(sbu);
        }
        filterList.append(")");
        return " in " + filterList;
    }

    
    /**
     * Creates a fragment to search in a synchronized database using the features IDs.
     * @param features
     * @return
     */
    public static String createInFilter(FeatureIterator features) {
        return createInFilter(features, "");
    }

    
    /**
     * Creates a fragment to search in a synchronized database. If attribute
     * is set to empty-string the features ID is used.
     * @param features
     * @return
     */
    public static String createInFilter(FeatureIterator features, String attrib) {
        StringBuilder filterList = new StringBuilder("(");
        if (features != null) {
            while (features.hasNext()) {
                Feature f = features.next();
                if (attrib.isEmpty()) {
                    filterList.append("'");
                    filterList.append(escapeQuotes(String.valueOf(f.getID())));
                    filterList.append("'");
                } else {
                    filterList.append("'");
                    // A null attribute value is written as an empty literal. An empty attrib
                    // selects the feature ID instead, and null throws at isEmpty.
                    Object value = f.getAttribute(attrib);
                    filterList.append(escapeQuotes(value == null ? "" : value.toString()));
                    filterList.append("'");
                }
                // The comma depends on the iterator having more elements, and the iterator is used
                // up after this call.
                if(features.hasNext())
                   filterList.append(",");
            }
        }
        filterList.append(")");
        return " in " + filterList;
    }

    /**
     * Wraps a String in single quotes.
     * @param str
     * @return 
     */
    public static String createSQLString(String str){
        String ret = "";     
        ret = String.format("'%s'", escapeQuotes(str));       
        return ret; 
    }

    /**
     * ist
     * @param name
     * @param val
     * @return 
     */
    public static String Is(String name, String val){
       String ret = "";
       if (val == null) {
            // ISNULL is not supported by every SQL dialect.
            ret = " " + name + " ISNULL ";
       }else {
            ret = " " + name + " = '" + escapeQuotes(val) + "' ";
       }
       return ret;
    }
    
    
    /**
     * Is.
     * 
     * @param key
     * @param value
     * @return
     */
    public static String Is(String key, Object value) {
        String ret = "";
        if (value == null) {
            ret = Is(key, (String)null);
        } else if (value instanceof String) {
            ret = Is(key, value.toString());
        } else {
            // Non-string values are put in unquoted through toString, so they are neither quoted
            // nor escaped.
            ret = " " + key + " = " + value + " ";
        }
        return ret;
     }     
    
    /**
     * ist nicht
     * @param name
     * @param val
     * @return 
     */
    public static String IsNot(String name, String val){
       String ret = "";
       if (val == null) {
            ret = " " + name + " IS NOT NULL ";
       }else {
            ret = " " + name + " <> '" + escapeQuotes(val) + "' ";
       }
       return ret;
    }

    /**
     * IsNot integer
     * @param name
     * @param val
     * @return 
     */
    public static String IsNot(String name, int val) {
        // Integers need no quoting or escaping.
        String ret = " " + name + " <> " + val + " ";
        return ret;
    }

    /**
     * Is integer
     * @param name
     * @param val
     * @return 
     */
    public static String Is(String name, int val){
        String ret = " " + name + " = " + val + " ";
        return ret;
    }    

   /**
    * Filter for the current project and records in state 0.
    * @return 
    */
   public static String getProjectAndRecordStateFilter() {
       // A null project ID gives " ProjectGuid ISNULL ", not an equality test.
       return Is("ProjectGuid", CommonDao.sProjectId ) + " and RecordState=0";
   }   
    
   
   /**
    * 
    * @param separator
    * @param ids
    * @return 
    */
   public static String joinGuids(String separator, List<String> ids){
       StringBuilder buidler = new StringBuilder();
       
       // An empty list gives an empty string, and a null list throws NullPointerException.
       for(int i = 0 ; i < ids.size() ;i++){
           buidler.append("'");
           buidler.append(escapeQuotes(ids.get(i)));
           buidler.append("'");
           
           if( i < (ids.size() - 1)){
               buidler.append(separator);
           }
       }
       
       return buidler.toString();
   }    
   
   public static String IsIn(String key, ArrayList<Feature> values) {
      // This resolves to SearchSupport.createInFilter(List<Feature>): the quoted feature ids.
      String ret = " " + key + createInFilter(values) + " ";
      return ret;
   }   
   
   public static String createInFilter(String name, ArrayList<String> result) {
      String in = createInFilter(result); 
      // The result has no leading space, unlike IsIn. Example: "id" and [x] give "id  in ('x')".
      String ret = name + " " + in;
      return ret;
   }
}
