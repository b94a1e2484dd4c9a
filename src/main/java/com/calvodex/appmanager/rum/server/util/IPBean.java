package com.calvodex.appmanager.rum.server.util;

/**
 * Holds a numeric range as longs and the country code for it; the bounds are parsed from strings.
 */
public class IPBean
{

    private long startRange = 0;
    private long endRange = 0;
    private String countryCode;

    /**
     * @return the country
     */
    public String getCountryCode()
    {
        return countryCode;
    }

    /**
     * @param code the country to set
     */
    public void setCountryCode( String code )
    {
        this.countryCode = code;
    }

    /**
     * @return the startRange
     */
    public long getStartRange()
    {
        return startRange;
    }

    /**
     * @param range the startRange to set
     */
    public void setStartRange( String range )
    {
        // Long.parseLong throws NumberFormatException on null, empty or non-numeric text, and the
        // field keeps its previous value.
        this.startRange = Long.parseLong( range );
    }

    /**
     * @return the endRange
     */
    public long getEndRange()
    {
        return endRange;
    }

    /**
     * @param range the endRange to set
     */
    public void setEndRange( String range )
    {
        this.endRange = Long.parseLong( range );
    }
}
