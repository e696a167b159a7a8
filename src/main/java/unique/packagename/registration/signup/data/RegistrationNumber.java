/*
 * Carries the country and, optionally, the phone number chosen during sign-up or login as an
 * immutable Parcelable, so it can travel in fragment argument Bundles. The constructor used
 * decides whether isEmailRegister is set and whether preparedNumber is filled.
 */
package unique.packagename.registration.signup.data;

import android.os.Parcel;
import android.os.Parcelable;

public class RegistrationNumber implements Parcelable {
    public final String countryIso;
    public final String countryCode;
    public final String rawNumber;
    public final boolean isEmailRegister;
    public final String preparedNumber;

    public RegistrationNumber() {
        this.countryIso = "";
        this.countryCode = "";
        this.rawNumber = "";
        this.isEmailRegister = true;
        this.preparedNumber = "";
    }

    /**
     * Country-only form, built by the login screen from the spinner choice. The number fields stay
     * empty and isEmailRegister stays true.
     */
    public RegistrationNumber(String countryIso, String countryCode) {
        this.countryIso = countryIso;
        this.countryCode = countryCode;
        this.rawNumber = "";
        this.isEmailRegister = true;
        this.preparedNumber = "";
    }

    /**
     * Phone form. preparedNumber is the plain concatenation with no separator, so countryCode "44"
     * and rawNumber "7000" give "447000".
     */
    public RegistrationNumber(String countryIso, String countryCode, String rawNumber) {
        this.countryIso = countryIso;
        this.countryCode = countryCode;
        this.rawNumber = rawNumber;
        this.isEmailRegister = false;
        this.preparedNumber = countryCode + rawNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Field order here must match the Parcel constructor below. preparedNumber is written as
        // stored, not rebuilt from its parts.
        parcel.writeString(countryIso);
        parcel.writeString(countryCode);
        parcel.writeString(rawNumber);
        parcel.writeString(preparedNumber);
        parcel.writeByte((byte) (isEmailRegister ? 1 : 0));
    }

    protected RegistrationNumber(Parcel parcel) {
        countryIso = parcel.readString();
        countryCode = parcel.readString();
        rawNumber = parcel.readString();
        preparedNumber = parcel.readString();
        // Any nonzero byte reads as true; writeToParcel writes only 1 or 0.
        isEmailRegister = parcel.readByte() != 0;
    }

    public static final Creator<RegistrationNumber> CREATOR = new Creator<RegistrationNumber>() {
        @Override
        public RegistrationNumber createFromParcel(Parcel parcel) {
            return new RegistrationNumber(parcel);
        }

        @Override
        public RegistrationNumber[] newArray(int size) {
            return new RegistrationNumber[size];
        }
    };

    @Override
    public String toString() {
        return "RegistrationNumber [countryIso=" + countryIso + ", countryCode=" + countryCode + ", rawNumber=" + rawNumber + ", preparedNumber="
                + preparedNumber + ", isEmailRegister=" + isEmailRegister + "]";
    }
}
