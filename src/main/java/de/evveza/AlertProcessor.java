package de.evveza;

/**
 * Helper class to parse parameter values from json-like text
 */
public class AlertProcessor {

    /**
     * extracts a parameter value from a text body
     * @param body the text as string
     * @param what the parameter to search for
     * @return the characters following the parameter up to the next json separator, or null if parameter was not found
     */
    public static String extractParameter(String body,String what){
        String ret = null;
        if ( body!=null ){

            // Only the first occurrence is used. The value starts right after the match, so what
            // must include any quote and colon.
            int i = body.indexOf(what);

            if ( i != -1 ){
                StringBuilder v = new StringBuilder();
                int fin = i+what.length();
                // Stops at ',', ']', '}' or the end of the body. For example, body {"a":5} with
                // what "a": gives "5".
                while (fin<body.length() && isNotJsonSeparator(body.charAt(fin))) {
                    v.append(body.charAt(fin));
                    fin++;
                }
                ret = v.toString();

            }
        }

        return ret;
    }

    /**
     * quick check if a character is a json special char
     * @param c the character to check
     * @return true if c is not json special character
     */
    public static boolean isNotJsonSeparator(char c){

        // Returns true for characters that do not end a value.
        return ( c!=',' && c!=']' && c!='}' );
    }


}
