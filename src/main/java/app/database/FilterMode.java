/*
 * Lists the four filter modes, each carrying the integer code stored in the mode column of
 * filter_tables and compared in the database's tag queries.
 */
package app.database;

public enum FilterMode {
    IGNORE(0),
    ALLOW(1),
    IGNORE_START_WITH(2),
    ALLOW_START_WITH(3);

    public  final int code;

    FilterMode (int i){
        code = i;
    }

    /**
     * Linear search over values(); a code with no constant, such as 7, returns null.
     */
    public static FilterMode  fromCode(int n){
        FilterMode res = null;
        for (FilterMode type : values()){
            if (type.code == n) {
                res = type;
                break;
            }
        }
        return res;
    }


    /**
     * Label for a raw code; codes 0 and 2 read BLOCK, and any other code returns null.
     */
    public static  String describe(int n){
        String type = null;
        switch (n) {
            case 0:
                type =  "BLOCK";
                break;
            case 1:
                type =  "ALLOW";
                break;
            case 2:
                type =  "BLOCK start with";
                break;
            case 3:
                type =  "ALLOW start with";
                break;
        }
        return type;
    }

    public int getCode() {
        return code;
    }

}
