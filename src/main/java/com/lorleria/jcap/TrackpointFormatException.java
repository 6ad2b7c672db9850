package com.lorleria.jcap;

/**
 * Class for descriptive exceptions when a tp line is formatted somehow wrong
 */
public class TrackpointFormatException extends Exception
{
    /**
     * Package-private, so only code in this package can create it.
     */
    TrackpointFormatException( String msg ) { super(msg); }
}
