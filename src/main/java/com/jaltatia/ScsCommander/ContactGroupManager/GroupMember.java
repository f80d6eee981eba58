package com.jaltatia.ScsCommander.ContactGroupManager;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;
import com.jaltatia.ScsCommander.logging.ScsLog;

/**
 * The public attributes of a member in a contact group.
 *
 */
public class GroupMember
  implements Parcelable {

  private static ScsLog Log = new ScsLog(
    GroupMember.class);

  /**
   * Sentinel for a member with no association id. The three-argument constructor uses it.
   */
  public static final int NULL_ASSOCIATION_ID = -1;

  /**
   * The universal contact type of the member.
   */
  UniversalContactType mUniversalContactType;

  /**
   * Primary key of this contact as determined by the
   * {@link UniversalContactType} field of the same class.
   */
  String mUniversalContactKey;

  /**
   * The display name of this contact.
   */
  String mDisplayName;

  /**
   * The association id, or {@link #NULL_ASSOCIATION_ID} if not set
   */
  int mAssociationId;

  /**
   * Constructor
   *
   * @param universalContactType The contact type
   * @param universalContactKey The contact info
   * @param displayName The name suitable for display to the user
   */
  public GroupMember(
    UniversalContactType universalContactType,
    String universalContactKey,
    String displayName) {
    this(
      universalContactType,
      universalContactKey,
      displayName,
      NULL_ASSOCIATION_ID);
  }

  /**
   * Constructor
   *
   * @param universalContactType The contact type
   * @param universalContactKey The contact info
   * @param displayName The name suitable for display to the user
   * @param associationId The association ID
   */
  public GroupMember(
    UniversalContactType universalContactType,
    String universalContactKey,
    String displayName,
    int associationId) {

    mUniversalContactType =
      universalContactType;
    mUniversalContactKey =
      universalContactKey;
    mDisplayName =
      displayName;
    mAssociationId =
      associationId;

  }

  /**
   * The universal contact type of the member.
   */
  public UniversalContactType getUniversalContactType() {
    return mUniversalContactType;
  }

  /**
   * Primary key of this contact as determined by the
   * {@link UniversalContactType} field of the same class.
   */
  public String getUniversalContactKey() {
    return mUniversalContactKey;
  }

  /**
   * The display name of this contact.
   */
  public String getDisplayName() {
    return mDisplayName;
  }

  /**
   * Get the association id
   *
   * @return associationId The association id or NULL_ASSOCIATION_ID if not set
   */
  public int getAssociationId() {
    return mAssociationId;
  }

  @Override
  public int hashCode() {
    // mAssociationId is left out so hashCode agrees with equals. Members that differ only in
    // association id hash and compare as equal.
    final int prime = 31;
    int result = 1;
    result = prime
      * result
      + (mDisplayName == null ? 0 : mDisplayName.hashCode());
    result = prime
      * result
      + (mUniversalContactKey == null ? 0 : mUniversalContactKey
        .hashCode());
    result = prime * result
      + (mUniversalContactType == null ? 0
        : mUniversalContactType.hashCode());
    return result;
  }

  /**
   * Exact class match: a subclass instance is never equal to a GroupMember.
   */
  @Override
  public boolean equals(Object obj) {

    // Are they exactly the same object?
    if (this == obj) {
      return true;
    }

    // Are they NULL?
    if (obj == null) {
      return false;
    }

    // Are they different classes?
    if (GroupMember.class != obj.getClass()) {
      return false;
    }

    GroupMember other = (GroupMember) obj;

    // Are their display names different?
    if (mDisplayName == null) {
      if (other.mDisplayName != null) {
        return false;
      }
    }
    else if (!mDisplayName.equals(other.mDisplayName)) {
      return false;
    }

    // Are their unique contact keys different?
    if (mUniversalContactKey == null) {
      if (other.mUniversalContactKey != null) {
        return false;
      }
    }
    else if (!mUniversalContactKey
      .equals(other.mUniversalContactKey)) {
      return false;
    }

    // Are their universal contact types different?
    if (mUniversalContactType != other.mUniversalContactType) {
      // Enum values are singletons, so reference comparison is enough. Two null types are treated
      // as equal.
      return false;
    }

    return true;

  }

  @Override
  public String toString() {
    return "GroupMember [mUniversalContactType="
      + mUniversalContactType + ", mUniversalContactKey="
      + mUniversalContactKey + ", mDisplayName=" + mDisplayName
      + ", mAssociationId=" + mAssociationId + "]";
  }

  /**
   * No file descriptors are written, so no content flags are set.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The write order must match the Parcel constructor exactly. mUniversalContactType must be
   * non-null, or ordinal() throws NullPointerException.
   */
  @Override
  public void writeToParcel(Parcel dest, int arg1) {

    // Display name first
    dest.writeString(mDisplayName);

    // Universal contact key next
    dest.writeString(mUniversalContactKey);

    // Universal contact type next
    dest.writeInt(mUniversalContactType.ordinal());

    // Association id next
    dest.writeInt(mAssociationId);
  }

  /**
   * This will be used to regenerate the object from a parcel.
   */
  public static final Parcelable.Creator<GroupMember> CREATOR =
    new Parcelable.Creator<GroupMember>() {

      @Override
      public GroupMember createFromParcel(Parcel in) {
        return new GroupMember(
          in);
      }

      @Override
      public GroupMember[] newArray(int size) {
        return new GroupMember[size];
      }
    };

  /**
   * Used to regenerate your object. All Parcelables must have a CREATOR
   * that implements these two methods. Hidden constructor.
   */
  private GroupMember(Parcel in) {

    // Display name first
    mDisplayName = in.readString();

    // Universal contact key next
    mUniversalContactKey =
      in.readString();

    // Universal contact type next
    int uct = in.readInt();
    // The ordinal is only meaningful if both sides use the same UniversalContactType order.
    try {
      mUniversalContactType =
        UniversalContactType
          .values()[uct];
    }
    catch (Exception e) {
      // An out-of-range ordinal leaves the type null. Reading still goes on so the association id
      // is taken from the right position.
      Log.e(
        "ScsCommander",
        "GroupMember: invalid universalContactTypeOrdinal: "
          + uct,
        e);
    }

    // Association id last
    mAssociationId =
      in.readInt();
  }

}
