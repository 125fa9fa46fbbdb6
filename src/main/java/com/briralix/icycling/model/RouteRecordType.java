/*
 * Kinds of route record, each tied to a fixed int code from 0 to 3 that RouteRecord writes into a
 * parcel, with a lenient lookup from code back to constant.
 */
package com.briralix.icycling.model;

public enum RouteRecordType {
    START( 0 ), REST( 1 ), END( 2 ), BREAK( 3 );
    
    private RouteRecordType( int value ) {
        this.value = value;
    }
    
    /**
     * The initializer runs before the constructor body, so each constant keeps the code passed to
     * its constructor.
     */
    private int value = 0;
    
    /**
     * Overloads the generated valueOf(String). Codes other than 0 to 3, such as -1 or 4, map to
     * REST instead of throwing.
     */
    public static RouteRecordType valueOf( int value ) {    
        switch ( value ) {
            case 0:  
                return START;    
            case 1:  
                return REST;    
            case 2:  
                return END; 
            case 3:  
                return BREAK;   
            default:  
                return REST;    
        }    
    }

    public int value() {
        return this.value;
    }
};
