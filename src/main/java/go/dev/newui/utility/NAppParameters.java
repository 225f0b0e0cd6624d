package go.dev.newui.utility;

public class NAppParameters{
    /**
     * Ways an account can be registered.
     */
    public enum RegisterType {
        phone,
        email
    }

    /**
     * Sign-in methods: the RegisterType values plus social providers and guest.
     */
    public enum Loginype {
        phone,
        email,
        facebook,
        google,
        twitter,
        guest
    }

}
