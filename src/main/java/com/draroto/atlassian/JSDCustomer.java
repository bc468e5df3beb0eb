/*
 * Holds a customer's display name, key, name, email and active flag.
 */
package com.draroto.atlassian;

public class JSDCustomer {

    public String displayName;
    public String key;
    public String name;
    public String emailAddress;
    public Boolean active;    
}
