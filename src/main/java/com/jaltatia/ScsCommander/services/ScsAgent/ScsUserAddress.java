/*
 * Holds the five optional parts of a postal address as strings that may be null. It compares and
 * hashes on all five, and renders the parts as a one-line or multi-line text that skips null or
 * empty parts. It also moves the parts through an Android Parcel, and writeToParcel and
 * readFromParcel must keep the same field order for a round trip to restore each part to its own
 * field.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import android.os.Parcel;
import android.os.Parcelable;

public class ScsUserAddress implements Parcelable {
	private String city;
	private String country;
	private String state;
	private String street;
	private String zip;

    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((city == null) ? 0 : city.hashCode());
		result = prime * result + ((country == null) ? 0 : country.hashCode());
		result = prime * result + ((state == null) ? 0 : state.hashCode());
		result = prime * result + ((street == null) ? 0 : street.hashCode());
		result = prime * result + ((zip == null) ? 0 : zip.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires the exact same runtime class, so an ScsUserHomeAddress never equals a plain
		// ScsUserAddress that holds the same five values.
		if (getClass() != obj.getClass()) {
			return false;
		}
		ScsUserAddress other = (ScsUserAddress) obj;
		if (city == null) {
			if (other.city != null) {
				return false;
			}
		} else if (!city.equals(other.city)) {
			return false;
		}
		if (country == null) {
			if (other.country != null) {
				return false;
			}
		} else if (!country.equals(other.country)) {
			return false;
		}
		if (state == null) {
			if (other.state != null) {
				return false;
			}
		} else if (!state.equals(other.state)) {
			return false;
		}
		if (street == null) {
			if (other.street != null) {
				return false;
			}
		} else if (!street.equals(other.street)) {
			return false;
		}
		if (zip == null) {
			if (other.zip != null) {
				return false;
			}
		} else if (!zip.equals(other.zip)) {
			return false;
		}
		return true;
	}

    @Override
	public String toString() {
        // Joins the parts in the order street, city, state, country, zip with ", " and leaves out
        // null or empty ones. Example: street "1 Main", city null, state "CA", country "", zip "9"
        // gives "1 Main, CA, 9". When every part is absent the result is "".
        StringBuffer result;
		boolean bAnyValues;

        result = new StringBuffer();
        bAnyValues = false;
		if (this.street != null &&
			this.street.length() != 0) {
			result.append(this.street);
			bAnyValues = true;
		}
		if (this.city != null &&
			this.city.length() != 0) {
			if (bAnyValues) {
				result.append(", ");
			}
			result.append(this.city);
			bAnyValues = true;
		}
		if (this.state != null &&
			this.state.length() != 0) {
			if (bAnyValues) {
				result.append(", ");
			}
			result.append(this.state);
			bAnyValues = true;
		}
		if (this.country != null &&
			this.country.length() != 0) {
			if (bAnyValues) {
				result.append(", ");
			}
			result.append(this.country);
			bAnyValues = true;
		}
		if (this.zip != null &&
			this.zip.length() != 0) {
			if (bAnyValues) {
				result.append(", ");
			}
			// Zip is the last part, so the flag is not updated here.
			result.append(this.zip);
		}
		return result.toString();
	}

	/**
	 * Builds up to three lines: the street, then "city, state, zip" and then the country. Any line
	 * whose parts are all absent is dropped, together with its newline.
	 */
	public String toMultilineString() {
		String street, cityState, country;

		street = this.street;
		if (street == null || street.length() == 0) {
			street = null;
		}
		cityState = this.city ;
		if (cityState == null || cityState.length() == 0) {
			cityState = null;
		}
		if (this.state != null &&
			this.state.length() != 0) {
			if (cityState != null) {
				cityState = cityState + ", ";
			} else {
				cityState = "";
			}
			cityState = cityState + this.state;
		}
		if (this.zip != null &&
			this.zip.length() != 0) {
			if (cityState != null) {
				cityState = cityState + ", ";
			} else {
				cityState = "";
			}
			cityState = cityState + this.zip;
		}
		country = this.country;
		if (country == null || country.length() == 0) {
			country = null;
		}

		/* Now remove empty values */
		StringBuffer result = new StringBuffer();
		// Tracks whether anything has been appended yet, so "\n" goes only between lines and never
		// before the first one.
		boolean bAnyValues = false;
		if (street != null &&
			street.length() > 0) {
			result.append(street);
			bAnyValues = true;
		}
		if (cityState != null &&
			cityState.length() > 0) {
			if (bAnyValues) {
				result.append("\n");
			}
			result.append(cityState);
			bAnyValues = true;
		}
		if (country != null &&	
			country.length() > 0) {
			if (bAnyValues) {
				result.append("\n");
			}
			result.append(country);
			bAnyValues = true;
		}
		return result.toString();
	}

    /**
     * Check if any of the fields are set. The result is an 'or' of all the fields.
     *
     * @return True if either street, city, state, country or zip are set.
     */
    public boolean isSet() {
        // Checks the same presence rule as the renderers, where an empty string counts as unset.
        // An address that differs from another only by "" against null is therefore unset in both
        // cases but not equal.
        if (street != null && street.length() > 0) {
            return true;
        }

        if (city != null && city.length() > 0) {
            return true;
        }

        if (state != null && state.length() > 0) {
            return true;
        }

        if (country != null && country.length() > 0) {
            return true;
        }

        // finally zip is checked, if all else is false result will be equal to zip
        return (zip != null && zip.length() > 0);
    }

	public void setStreet(String street) {
		this.street = street;
	}
	public String getStreet() {
		return this.street;
	}

	public void setCountry(String country) {
		this.country = country;
	}
	public String getCountry() {
		return country;
	}

	public void setState(String state) {
		this.state = state;
	}
	public String getState() {
		return state;
	}

	public void setCity(String city) {
		this.city = city;
	}
	public String getCity() {
		return this.city;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}
	public String getZip() {
		return this.zip;
	}
	

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order is street, city, country, state, zip, which differs from the declaration
		// order. readFromParcel must read in exactly this order.
		out.writeString(this.street);
		out.writeString(this.city);
		out.writeString(this.country);
		out.writeString(this.state);
		out.writeString(this.zip);
	}
	
	/**
	 * Public so that a containing object can refill an existing instance in place from the same
	 * parcel stream. It consumes exactly five strings.
	 */
	public void readFromParcel(Parcel in) {
		this.street = in.readString();
		this.city = in.readString();
		this.country = in.readString();
		this.state = in.readString();
		this.zip = in.readString();
	}
	
	public ScsUserAddress(){}
	
	/**
	 * Used only by CREATOR to rebuild an instance from a parcel.
	 */
	private ScsUserAddress(Parcel in){
		readFromParcel(in);
	}
	
	/**
	 * Android locates this through the static field named CREATOR in order to unparcel instances
	 * and arrays of this type.
	 */
	public static final Parcelable.Creator<ScsUserAddress> CREATOR = new Parcelable.Creator<ScsUserAddress>() {
                public ScsUserAddress createFromParcel(Parcel in) {
                    return new ScsUserAddress(in);
                }

                public ScsUserAddress[] newArray(int size) {
                    return new ScsUserAddress[size];
                }
            };
}
