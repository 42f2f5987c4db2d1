package com.bravetro.xiialive.sync;

/**
 * A sign-up for the sync server; a sign-in fills only email and password.
 */
public final class SignUpRequest {
    public String email;
    public String password;
    public String firstName;
    public String lastName;
    public int age;
    public String gender;
}
