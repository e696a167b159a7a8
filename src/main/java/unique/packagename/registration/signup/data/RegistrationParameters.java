/*
 * Holds the username, password, its confirmation and email entered on the sign-up screens as a
 * Parcelable, plus two flags recording whether validation ran and what it concluded. The
 * registration handler reads user, password and email from it to build its request; passwordConf
 * is not sent.
 */
package unique.packagename.registration.signup.data;

import android.os.Parcel;
import android.os.Parcelable;

public class RegistrationParameters implements Parcelable {
    public final String user;
    public final String password;
    public final String passwordConf;
    public final String email;
    /**
     * Until setValidity runs, both flags are false, so a false isValid alone cannot tell a failed
     * check from one never made.
     */
    public boolean isValid;
    public boolean wasValidated;

    public RegistrationParameters(String user, String password, String passwordConf, String email) {
        this.user = user;
        this.password = password;
        this.passwordConf = passwordConf;
        this.email = email;

        this.isValid = false;
        this.wasValidated = false;
    }

    /**
     * The only mutator: it marks the parameters as validated whatever the outcome.
     */
    public void setValidity(boolean valid) {
        this.isValid = valid;
        this.wasValidated = true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(user);
        parcel.writeString(password);
        parcel.writeString(passwordConf);
        parcel.writeString(email);
        // The two flag bytes follow the four strings; the Parcel constructor must read them in
        // this same order.
        parcel.writeByte(isValid ? (byte) 1 : (byte) 0);
        parcel.writeByte(wasValidated ? (byte) 1 : (byte) 0);
    }

    protected RegistrationParameters(Parcel parcel) {
        this.user = parcel.readString();
        this.password = parcel.readString();
        this.passwordConf = parcel.readString();
        this.email = parcel.readString();
        this.isValid = parcel.readByte() != 0;
        this.wasValidated = parcel.readByte() != 0;
    }

    public static final Creator<RegistrationParameters> CREATOR = new Creator<RegistrationParameters>() {
        @Override
        public final RegistrationParameters createFromParcel(Parcel parcel) {
            return new RegistrationParameters(parcel);
        }

        @Override
        public final RegistrationParameters[] newArray(int size) {
            return new RegistrationParameters[size];
        }
    };
}
