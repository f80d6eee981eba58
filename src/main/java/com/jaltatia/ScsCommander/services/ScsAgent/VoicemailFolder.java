package com.jaltatia.ScsCommander.services.ScsAgent;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;

import org.renratro.commons.paucparser.messages.complextypes.VoicemailFolderType;

/**
 * Represents specific the information from the server about a folder.  It is
 * simplified, compared to the actual folder information, to fit the needs
 * of the application.
 */
public class VoicemailFolder implements Parcelable {
        /**
         * Maps each app folder kind one-to-one to a PAUC folder type. Labels come from string
         * resources when this enum first loads, so ScsCommander.getInstance() must be usable by
         * then. Labels read then do not follow later locale changes.
         */
        public enum Type {
                INBOX(ScsCommander.getInstance().getResources().getString(R.string.vm_inbox),
                      VoicemailFolderType.VoicemailFolderTypeEnum.inbox),
                SAVED(ScsCommander.getInstance().getResources().getString(R.string.vm_saved),
                      VoicemailFolderType.VoicemailFolderTypeEnum.saved),
                TRASH(ScsCommander.getInstance().getResources().getString(R.string.vm_trash),
                      VoicemailFolderType.VoicemailFolderTypeEnum.deleted),
                CONFERENCE(ScsCommander.getInstance().getResources().getString(R.string.conference),
                           VoicemailFolderType.VoicemailFolderTypeEnum.conf_recordings);

                /**
                 * The label name to use to represent the folder type (should be
                 * internationalized).
                 */
                private String mLabel;

                /**
                 * The PAUC type equivalent folder type.
                 */
                private VoicemailFolderType.VoicemailFolderTypeEnum mPaucEquivalent;

                private Type(String label, VoicemailFolderType.VoicemailFolderTypeEnum paucEquivalent) {
                        mLabel = label;
                        mPaucEquivalent = paucEquivalent;
                }

                public VoicemailFolderType.VoicemailFolderTypeEnum toPaucType() {
                        return mPaucEquivalent;
                }

                public String getLabel() {
                        return mLabel;
                }

                /**
                 * Linear search over the constants. A null or unmapped type throws instead of
                 * returning null.
                 */
                public static Type fromPaucType(VoicemailFolderType.VoicemailFolderTypeEnum paucType) throws Exception {
                        for (Type type : Type.values()) {
                                if (type.toPaucType() == paucType) {
                                        return type;
                                }
                        }

                        throw new Exception("No VoicemailFolder.Type equivalent for Pauc Folder type: " + paucType);
                }
        }
        
        // /////////////////////////////////////////////////////////////////////////
        // Properties
        // /////////////////////////////////////////////////////////////////////////
        /**
         * Gets a human-readable name for the folder.
         * @return The human-readable name for the folder.
         */
        public String getName() {
                return mName;
        }

        /**
         * Sets the human-readable name for the folder.
         * @param name The new human-readable name for the folder.
         */
        public void setName(String name) {
                mName = name;
        }

        /**
         * The folder type.  This corresponds to predefined-list of folder types.
         * @return The folder type.
         */
        public Type getType() {
                return mType;
        }

        /**
         * The folder type.  This corresponds to predefined-list of folder types.
         * @param type The folder type.
         */
        public void setType(Type type) {
                mType = type;
        }

        // /////////////////////////////////////////////////////////////////////////
        // Life-cycle management
        // /////////////////////////////////////////////////////////////////////////
        /**
         * Creates a simplified VoicemailFolder object, based on the information
         * supplied in voicemailFolderInfo.
         * @param voicemailFolderInfo The voicemail folder information, from the
         *     server.
         */
        public VoicemailFolder(org.renratro.commons.paucparser.messages.complextypes.VoicemailFolder voicemailFolderInfo) 
                                   throws Exception {
                // Throws when the server's folder type has no Type constant.
                this(voicemailFolderInfo.getName(), 
                     Type.fromPaucType(voicemailFolderInfo.getVoicemailFolderType().getVoicemailFolderType()));
        }

        public VoicemailFolder(String name, VoicemailFolderType.VoicemailFolderTypeEnum type) throws Exception {
                this(name, Type.fromPaucType(type));
        }

        public VoicemailFolder(String name, Type type) {
                mName = name;
                mType = type;
        }

        public String toString()
        {
            return "VM Folder name: " + this.getName() + "; type:" + this.getType();
        }

        // /////////////////////////////////////////////////////////////////////////
        // Private data fields and enumerations
        // /////////////////////////////////////////////////////////////////////////
        private String mName;
        private Type mType;
        private String mId;

        // /////////////////////////////////////////////////////////////////////////
        // Parcelable implementation
        // /////////////////////////////////////////////////////////////////////////
        @Override
        public int describeContents() {
                return 0;
        }

        private VoicemailFolder(Parcel in) {
                mName = in.readString();
                // The type travels as its constant name. Renaming a constant makes valueOf throw
                // IllegalArgumentException for parcels written under the old name.
                mType = Type.valueOf(in.readString());
        }

        public void writeToParcel(Parcel out, int flags) {
                // mType must be non-null here. Name then type is the order the Parcel constructor
                // reads back.
                out.writeString(mName);
                out.writeString(mType.toString());
        }

        public static final Parcelable.Creator<VoicemailFolder> CREATOR = new Parcelable.Creator<VoicemailFolder>() {
                public VoicemailFolder createFromParcel(Parcel in) {
                        return new VoicemailFolder(in);
                }

                public VoicemailFolder[] newArray(int size) {
                        return new VoicemailFolder[size];
                }
        };
}
