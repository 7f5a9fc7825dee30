// Stand-in for the Intercom SDK's company attributes: keeps the values it is given.
package io.intercom.android.sdk;

public class Company {
    public final String name;
    public final String companyId;

    private Company(String name, String companyId) {
        this.name = name;
        this.companyId = companyId;
    }

    public static class Builder {
        private String name;
        private String companyId;

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withCompanyId(String companyId) {
            this.companyId = companyId;
            return this;
        }

        public Company build() {
            return new Company(name, companyId);
        }
    }
}
