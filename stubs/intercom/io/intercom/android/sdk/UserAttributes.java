// Stand-in for the Intercom SDK's user attributes: keeps the values it is given.
package io.intercom.android.sdk;

import java.util.HashMap;
import java.util.Map;

public class UserAttributes {
    public final String email;
    public final String name;
    public final Company company;
    public final Map<String, Object> customAttributes;

    private UserAttributes(Builder builder) {
        email = builder.email;
        name = builder.name;
        company = builder.company;
        customAttributes = builder.customAttributes;
    }

    public static class Builder {
        private String email;
        private String name;
        private Company company;
        private final Map<String, Object> customAttributes = new HashMap<>();

        public Builder withEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withCompany(Company company) {
            this.company = company;
            return this;
        }

        public Builder withCustomAttribute(String key, Object value) {
            customAttributes.put(key, value);
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(this);
        }
    }
}
