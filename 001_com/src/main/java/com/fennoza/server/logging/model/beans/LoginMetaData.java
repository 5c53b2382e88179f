/*
 * Login event record, built either in full by a constructor or field by field through the no-arg
 * constructor and the setters. Principal type and access type are mapped to snake_case on both
 * getters and setters, so writing and reading use the same JSON keys. NON_NULL leaves out unset
 * string fields, but the primitive timestamp is always written. Equality and hash code span all
 * seven fields.
 */
package com.fennoza.server.logging.model.beans;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@JsonInclude( JsonInclude.Include.NON_NULL )
public class LoginMetaData implements Serializable {

    private String result;
    private String principal;
    private String principalType;
    private String accessType;
    private String address;
    private String client;
    /**
     * Primitive, so it stays 0 when never set, and NON_NULL never drops it.
     */
    private long timeStamp;

    /**
     * Leaves every field unset (null strings, timestamp 0) for the setters to fill afterwards, as
     * a bean deserializer does.
     */
    public LoginMetaData() {}

    public LoginMetaData( String result, String principal, String principalType, String accessType, String address, String client, long timeStamp ) {
        this.result = result;
        this.principal = principal;
        this.principalType = principalType;
        this.accessType = accessType;
        this.address = address;
        this.client = client;
        this.timeStamp = timeStamp;
    }

    /**
     * Same as the full constructor but leaves result null, so NON_NULL drops it from JSON until
     * setResult supplies a value.
     */
    public LoginMetaData( String principal, String principalType, String accessType, String address, String client, long timeStamp ) {
        this.result = null;
        this.principal = principal;
        this.principalType = principalType;
        this.accessType = accessType;
        this.address = address;
        this.client = client;
        this.timeStamp = timeStamp;
    }

    public String getPrincipal() {
        return principal;
    }

    @JsonProperty( "principal_type" )
    public String getPrincipalType() {
        return principalType;
    }

    @JsonProperty( "access_type" )
    public String getAccessType() {
        return accessType;
    }

    public String getAddress() {
        return address;
    }

    public String getClient() {
        return client;
    }

    public String getResult() {
        return result;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * All fields are mutable and feed hashCode, so changing one while the object sits in a
     * hash-based collection leaves it filed under its old hash.
     */
    public void setResult( String result ) {
        this.result = result;
    }

    public void setPrincipal( String principal ) {
        this.principal = principal;
    }

    @JsonProperty( "principal_type" )
    public void setPrincipalType( String principalType ) {
        this.principalType = principalType;
    }

    @JsonProperty( "access_type" )
    public void setAccessType( String accessType ) {
        this.accessType = accessType;
    }

    public void setAddress( String address ) {
        this.address = address;
    }

    public void setClient( String client ) {
        this.client = client;
    }

    public void setTimeStamp( long timeStamp ) {
        this.timeStamp = timeStamp;
    }

    @Override
    public boolean equals( Object o ) {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        LoginMetaData that = (LoginMetaData) o;

        return new EqualsBuilder().append( result, that.result ).append( principal, that.principal ).append( principalType, that.principalType ).append( accessType, that.accessType ).append( address, that.address ).append( client, that.client ).append( timeStamp, that.timeStamp ).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder( 17, 37 ).append( result ).append( principal ).append( principalType ).append( accessType ).append( address ).append( client ).append( timeStamp ).toHashCode();
    }
}
