/*
 * Maps command words to ScsCommand objects, each of which checks a tokenized parameter list,
 * builds a localized progress message, and carries out the request through ScsAgentService or
 * ConferenceManager. In every list, element 0 is the command word and the arguments start at index
 * 1. Init must run first: it stores the app used for resource strings and fills the shared map,
 * and getCommand then looks up a lowercased word. Many executeCommand bodies index params without
 * their own size checks, so they depend on validateParams having accepted the same list. The three
 * nested classes cover calls with an optional "from" source, conference join or invite, and
 * setting the call facility; all other commands are anonymous subclasses created inside Init.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import com.jaltatia.ScsCommander.ConferenceManager;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCallContext;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;

import java.util.HashMap;
import java.util.List;

public class ScsCommandDictionary {
    private static ScsLog Log = new ScsLog(ScsCommandDictionary.class);
    /**
     * Set only by Init and read by every prepareProgressDisplayableMessage to reach string
     * resources, so building a progress message before Init has run throws a NullPointerException.
     */
    private static ScsCommander mApp;
    /**
     * Keys are lowercase words. Several keys map to separate instances of the same kind of
     * command. Init clears and refills this map, and getCommand reads it.
     */
    private static HashMap<String, ScsCommand> mCommands = new HashMap<String, ScsCommand>();

    /**
     * A CallCommand can be "call" or "phone" or "call <number|name> from <facility>;
     */
    public static class CallCommand extends ScsCommand {

        public CallCommand(String command, int minParams, int timeoutMSecs) {
            super(command,minParams,timeoutMSecs);
        }

        // Returns params.size() when no "from" keyword is present
        protected int getFromKeywordIndex(List<String>params) {
            Log.d("ScsCommander","getFromKeywordIndex");

            // The scan starts at 1 so the command word itself is never taken as "from". For
            // example, ["call","bob","from","cell"] gives 2, and ["call","bob"] gives 2, which is
            // its size.
            int fromIndex;
            for( fromIndex = 1; fromIndex < params.size(); fromIndex++) {
                if ("from".equalsIgnoreCase(params.get(fromIndex))) {
                    Log.d("ScsCommander","getFromKeywordIndex found " + fromIndex);
                    break;
                }
            }

            return fromIndex;
        }

        protected String getSource(List<String>params) {
            String callSource = null;
            // This is the index just past "from". When there is no "from", it equals size + 1, so
            // the branch below is skipped and null is returned.
            int argNum = getFromKeywordIndex(params)+1;

            // True only when at least one token follows "from".
            if (argNum < params.size() && argNum != params.size()) {
                callSource = new String();
                // Stays non-null only while every source token passes Long.decode. The decoded
                // value is discarded and the raw text is appended, so a token such as "0x1F"
                // counts as numeric. The first non-numeric token sets this to null for good.
                String callNumber = new String();

                for(; argNum < params.size(); argNum++) {
                    if (callNumber != null) {

                        try {
                            Long.decode(params.get(argNum));
                            callNumber = callNumber.concat(params.get(argNum));
                        } catch (NumberFormatException e) {
                            callNumber = null;
                        }
                    }

                    // Builds the space-joined text in parallel. For example,
                    // ["call","bob","from","my","cell"] gives "my cell".
                    if (callSource.length() > 0)
                        callSource = callSource + " " + params.get(argNum);
                    else
                        callSource = params.get(argNum);
                }

                // An all-numeric source is returned with no spaces. For example,
                // ["call","bob","from","555","1234"] gives "5551234".
                if (callNumber != null)
                    callSource = callNumber;
                Log.d("ScsCommander","getSource " + callSource);
            } else {
                Log.d("ScsCommander","getSource not found");
            }
            return callSource;
        }

        protected String getDestination(List<String>params) {
            // Uses tokens 1 through from-1 with the same numeric-join rule as getSource. When no
            // tokens come before "from", both strings stay empty and "" is returned.
            String callDestination = new String();
            String dest = new String();

            int from = getFromKeywordIndex(params);


            for( int i = 1; i < from; i++) {

                if (dest != null) {
                    try{
                        Long.decode(params.get(i));
                        dest = dest.concat(params.get(i));
                    }catch(NumberFormatException e) {
                        dest = null;
                    }
                }

                if (callDestination.length() > 0)
                    callDestination = callDestination + " " + params.get(i);
                else
                    callDestination = params.get(i);
            }

            // An all-numeric destination replaces the spaced text. For example,
            // ["call","555","123","4567"] gives "5551234567", and
            // ["call","john","smith","from","work"] gives "john smith".
            if (dest != null)
                callDestination = dest;

            Log.d("ScsCommander","getDest " + callDestination);
            return callDestination;
        }


        /**
         * Turns the "from" text into a new ScsCallFacility. With no "from", the call uses the
         * agent's current facility. Both paths tag the call as originating from the command
         * dictionary.
         */
        public ScsResult executeCommand(ScsAgentService agent, ScsResultListener listener, int id, List<String> params) {
            String callFacility = getSource(params);
            String callDestination = getDestination(params);

            Log.d("ScsCommander", "execute " + "\"" + callDestination + "\" "+ "\"" + callFacility + "\"");
            if (callFacility != null)
                return agent.makeCall(callDestination, false, new ScsCallFacility(callFacility), new ScsCallContext(ScsCallContext.CallOrigination.CommandDictionary), listener, id);
            else
                return agent.makeCall(callDestination, false, agent.getCallFacility(), new ScsCallContext(ScsCallContext.CallOrigination.CommandDictionary), listener, id);
        }


        /**
         * Accepts "call X" and "call X from Y". With no "from", from equals size (at least 2
         * here), so both later checks pass.
         */
        public boolean validateParams(List<String> params) {
            Log.d("ScsCommander","validate " + params.size());

            if (params.size() < 2)
                return false;

            int from = getFromKeywordIndex(params);

            // The from is last
            if (from+1 == params.size())
                return false;

            // must be something in front of the from
            if (from == 1)
                return false;

            return true;
        }

        public String prepareProgressDisplayableMessage(List<String> params) {
            int from = getFromKeywordIndex(params);
            String dest = getDestination(params);
            // A from index at or past the end means no source was given, so the single-argument
            // message is used. Otherwise both destination and source are passed to the format
            // string.
            if ( from >= params.size())
                return mApp.getResources().getString(R.string.call_command_progress,dest);
            else {
                String source = getSource(params);
                return mApp.getResources().getString(R.string.call_command_from,dest,source);
            }
        }
    }

    /**
     * Handles "conference" with no argument to join the bridge, or with a target to invite to it.
     */
    public static class ConferenceCommand extends ScsCommand {

        public ConferenceCommand(String command, int minParams, int timeoutMSecs) {
            super(command,minParams,timeoutMSecs);
        }

        /**
         * Returns null for no argument and returns a single argument as is, numeric or not. Two or
         * more arguments must all pass Long.decode and are joined without spaces, so
         * ["conf","555","1234"] gives "5551234" and ["conf","john","smith"] gives null.
         */
        protected String getDestination(List<String>params) {

            if (params.size() < 2)
                return null;

            if (params.size() == 2)
                return params.get(1);

            if (params.size() > 2) {
                String callDestination = new String();

                for (int i = 1; i < params.size(); i++) {
                    try {
                        Long.decode(params.get(i));
                        callDestination = callDestination.concat(params.get(i));
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
                return callDestination;
            }

            return null;
        }


        public ScsResult executeCommand(ScsAgentService agent, ScsResultListener listener, int id, List<String> params) {
            // The conference manager comes from the ScsCommander singleton, not from mApp. It is
            // only used for the invite branch.
            ConferenceManager cm = ScsCommander.getInstance().getConferenceManager();
            // The bare command word joins the caller to the conference bridge through the agent.
            if (params.size() == 1) {
                return agent.callConferenceBridge(listener, id, ConferenceManager.ConferenceActionSource.DictionaryJoin);
            }

            if (params.size() >= 2) {
                // Invites the destination from getDestination. For three or more tokens, that
                // value is non-null only when validateParams has accepted the list.
                return cm.inviteToConferenceBridge(getDestination(params),false,listener, id, ConferenceManager.ConferenceActionSource.DictionaryInvite,1,1);
            }

            // Reached only for an empty list.
            return ScsResult.SCS_NOT_IMPLEMENTED;
        }


        public boolean validateParams(List<String> params) {
            Log.d("ScsCommander","validate " + params.size());

            // Evaluated before the size checks. This is harmless because getDestination returns
            // null instead of indexing when there is no argument.
            String confDestination = getDestination(params);

            if (params.size() == 1) {
                return true;
            }

            if (params.size() == 2) {
                return true;
            }

            // More than one argument is accepted only when all of them are numeric and could be
            // joined.
            if (params.size() > 2 && confDestination != null) {
                return true;
            }

            return false;
        }

        /**
         * One token gives the join message. The exact, case-sensitive words "cell", "work" and
         * "home" get the "dial in from" message with the word appended. Any other destination gets
         * the invite message, and a null destination falls through to the invalid-command message.
         */
        public String prepareProgressDisplayableMessage(List<String> params) {
            if (params.size() == 1) {
                return mApp.getResources().getString(R.string.dial_into_conference_command_progress);
            } else {
                String callDestination = getDestination(params);
                if (callDestination != null) {
                    if (callDestination.equals("cell") || callDestination.equals("work") || callDestination.equals("home")) {
                        return mApp.getResources().getString(R.string.dial_info_conference_from_command_progress) + " " + callDestination;
                    }
                    return mApp.getResources().getString(R.string.invite_conference_command_progress,callDestination);
                }

            }
            return mApp.getResources().getString(R.string.cmd_progress_invalid);
         }
    }

    /**
     * Sets the agent's call facility from the arguments, for example "at home" or "at 555 1234".
     */
    public static class LocationCommand extends ScsCommand {


        public LocationCommand(String command, int minParams, int timeoutMSecs) {
            super(command,minParams,timeoutMSecs);
        }

        /**
         * Same rule as ConferenceCommand.getDestination: a single argument is returned as is, and
         * several must all be numeric to be joined without spaces, or null is returned.
         */
        protected String getDestination(List<String>params) {

            if (params.size() < 2)
                return null;

            if (params.size() == 2)
                return params.get(1);

            if (params.size() > 2) {
                String callDestination = new String();

                for (int i = 1; i < params.size(); i++) {
                    try {
                        Long.decode(params.get(i));
                        callDestination = callDestination.concat(params.get(i));
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
                return callDestination;
            }

            return null;
        }


        public ScsResult executeCommand(ScsAgentService agent, ScsResultListener listener, int id, List<String> params) {
            // A bare "at" has nothing to set, so it is rejected here even though minParams is 1.
            if (params.size() == 1) {
                return ScsResult.SCS_INVALID_PARAMS;
            }

            if (params.size() >= 2) {
                String callDestination = getDestination(params);
                // Wraps the single word or joined digits in a new ScsCallFacility and returns the
                // agent's result.
                return agent.setCallFacility(new ScsCallFacility(callDestination));
            }

        // Reached only for an empty list.
        return ScsResult.SCS_NOT_IMPLEMENTED;
    }

        public boolean validateParams(List<String> params) {
            Log.d("ScsCommander","validate " + params.size());

            // Computed before the size checks. getDestination returns null for fewer than two
            // tokens, so this cannot throw.
            String confDestination = getDestination(params);

            if (params.size() == 1) {
                return false;
            } else if (params.size() == 2) {
                return true;
            } else
                if (params.size() > 2 && confDestination != null) {
                return true;
            }

            return false;
        }

        public String prepareProgressDisplayableMessage(List<String> params) {
            String callDestination = getDestination(params);

            // Appends the destination to the localized "set location" prefix, matching what
            // executeCommand would store.
            return mApp.getResources().getString(R.string.at_set_location_command_progress) + " " + callDestination;
        }
    }


    /**
     * Replaces the whole table on each call: it clears the map, stores the new app, and registers
     * each key. Call this before getCommand or any progress message.
     */
    public static void Init(ScsCommander app) {
        mApp = app;
        String commandName;
        mCommands.clear();

        // This key and the keys registered just below each get their own CallCommand labelled
        // "call", with minParams 2 and the third argument 100. They behave the same as "call".
        mCommands.put("col", new CallCommand("call",2,100));

        commandName = "call";
        mCommands.put(commandName, new CallCommand("call",2,100));

        commandName = "phone";
        mCommands.put(commandName, new CallCommand("call",2,100));

        commandName = "hold";
        mCommands.put(commandName, new CallCommand("call",2,100));

        commandName = "fuck";
        mCommands.put(commandName, new CallCommand("call",2,100));

        commandName = "get";
        mCommands.put(commandName, new CallCommand("call",2,100));

        commandName = "calm";
        mCommands.put(commandName, new CallCommand("call",2,100));

        commandName = "cold";
        mCommands.put(commandName, new CallCommand("call",2,100));

        commandName = "cole";
        mCommands.put(commandName, new CallCommand("call",2,100));

        commandName = "find";
        // Anonymous commands from here on pass 0 as the third constructor argument. "find" needs
        // exactly one argument, which is passed straight to the agent's user search.
        mCommands.put(commandName, new ScsCommand(commandName,2, 0) {
            public ScsResult executeCommand(ScsAgentService agent, ScsResultListener listener, int id, List<String> params) {
                return agent.findUser(params.get(1),listener,id);
            }
            public boolean validateParams(List<String> params) {
                return (params.size() == 2);
            }
            public String prepareProgressDisplayableMessage(List<String> params) {
                return mApp.getResources().getString(R.string.cmd_progress_finding,params.get(1));
            }
        });

        commandName = "missed";
        // Needs only the command word and asks the agent for the missed-call list.
        mCommands.put(commandName, new ScsCommand(commandName,1, 0) {
            public ScsResult executeCommand(ScsAgentService agent, ScsResultListener listener, int id, List<String> params) {

                return agent.getMissedCalls(listener,id);
            }
            public boolean validateParams(List<String> params) {
                return (params.size() == 1);
            }
            public String prepareProgressDisplayableMessage(List<String> params) {
                return mApp.getResources().getString(R.string.cmd_progress_missed_calls);
            }
        });

        commandName = "listen";
        // Passes null as the first argument to listenInOnVoicemail; its meaning is defined by the
        // agent.
        mCommands.put(commandName, new ScsCommand(commandName,1, 0) {
            public ScsResult executeCommand(ScsAgentService agent, ScsResultListener listener, int id, List<String> params) {

                return agent.listenInOnVoicemail(null,listener,id);
            }
            public boolean validateParams(List<String> params) {
                return (params.size() == 1);
            }
            public String prepareProgressDisplayableMessage(List<String> params) {
                return mApp.getResources().getString(R.string.cmd_progress_listen_progress_vm);
            }
        });

        commandName = "pickup";
        // Single-word form of pickup. It calls the agent the same way as the two-word "pick up"
        // below.
        mCommands.put(commandName, new ScsCommand(commandName,1, 0) {
            public ScsResult executeCommand(ScsAgentService agent, ScsResultListener listener, int id, List<String> params) {

                return agent.pickupCall(null,listener,id);
            }
            public boolean validateParams(List<String> params) {
                return (params.size() == 1);
            }
            public String prepareProgressDisplayableMessage(List<String> params) {
                return mApp.getResources().getString(R.string.cmd_progress_pickup_progress_vm);
            }
        });

        commandName = "pick";
        // The second token must be exactly "up", lowercase, because equals is case-sensitive here,
        // unlike the voicemail checks.
        mCommands.put(commandName, new ScsCommand(commandName,2, 0) {
            public ScsResult executeCommand(ScsAgentService agent, ScsResultListener listener, int id, List<String> params) {
                return agent.pickupCall(null,listener,id);
            }
            public boolean validateParams(List<String> params) {
                return (params.size() == 2 && "up".equals(params.get(1)));
            }
            public String prepareProgressDisplayableMessage(List<String> params) {
                return mApp.getResources().getString(R.string.cmd_progress_pickup_progress_vm);
            }
        });

        commandName = "conference";
        // "conference" and "conf" are registered as two separate ConferenceCommand instances with
        // identical behavior.
        mCommands.put(commandName, new ConferenceCommand(commandName,1,100));
        commandName = "conf";
        mCommands.put(commandName, new ConferenceCommand(commandName,1,100));

        commandName = "who";
        // Takes no arguments and asks the agent for the current conference participants.
        mCommands.put(commandName, new ScsCommand(commandName,1, 0) {
            public ScsResult executeCommand(ScsAgentService agent, ScsResultListener listener, int id, List<String> params) {
                return agent.listConferenceParticipants(listener,id);
            }
            public boolean validateParams(List<String> params) {
                return (params.size() == 1);
            }

            public String prepareProgressDisplayableMessage(List<String> params) {
                return mApp.getResources().getString(R.string.cmd_progress_obtain_conf_participants);
            }
        });

        commandName = "mute";
        // Exactly one argument, the participant, is passed to the agent along with the
        // DictionaryMute source tag.
        mCommands.put(commandName, new ScsCommand(commandName,2, 0) {
            public ScsResult executeCommand(ScsAgentService agent, ScsResultListener listener, int id, List<String> params) {
                return agent.muteConferenceParticipant(params.get(1),listener,id, ConferenceManager.ConferenceActionSource.DictionaryMute);
            }
            public boolean validateParams(List<String> params) {
                return (params.size() == 2);
            }
            public String prepareProgressDisplayableMessage(List<String> params) {
                return mApp.getResources().getString(R.string.cmd_progress_mute_conf_participant);
            }
        });

        commandName = "unmute";
        // Mirrors "mute" but tags the request DictionaryUnmute.
        mCommands.put(commandName, new ScsCommand(commandName,2, 0) {
            public ScsResult executeCommand(ScsAgentService agent, ScsResultListener listener, int id, List<String> params) {
                return agent.unmuteConferenceParticipant(params.get(1),listener,id, ConferenceManager.ConferenceActionSource.DictionaryUnmute);
            }
            public boolean validateParams(List<String> params) {
                return (params.size() == 2);
            }
            public String prepareProgressDisplayableMessage(List<String> params) {
                return mApp.getResources().getString(R.string.cmd_progress_unmute_conf_participant);
            }
        });

        commandName = "disconnect";
        // The trailing 1, 1 arguments are passed through unchanged to the agent's disconnect call.
        mCommands.put(commandName, new ScsCommand(commandName,2, 0) {
            public ScsResult executeCommand(ScsAgentService agent, ScsResultListener listener, int id, List<String> params) {
                return agent.disconnectConferenceParticipant(params.get(1),listener,id, ConferenceManager.ConferenceActionSource.DictionaryDisconnect, 1, 1);
            }
            public boolean validateParams(List<String> params) {
                return (params.size() == 2);
            }
            public String prepareProgressDisplayableMessage(List<String> params) {
                return mApp.getResources().getString(R.string.cmd_progress_discon_conf_participant);
            }
        });

        commandName = "lock";
        // Takes no arguments. The lock request is tagged DictionaryLock so the conference layer
        // can tell where it came from.
        mCommands.put(commandName, new ScsCommand(commandName,1, 0) {
            public ScsResult executeCommand(ScsAgentService agent, ScsResultListener listener, int id, List<String> params) {
                return agent.lockConferenceBridge(listener,id, ConferenceManager.ConferenceActionSource.DictionaryLock);
            }
            public boolean validateParams(List<String> params) {
                return (params.size() == 1);
            }
            public String prepareProgressDisplayableMessage(List<String> params) {
                return mApp.getResources().getString(R.string.cmd_progress_lock_conf);
            }
        });

        commandName = "unlock";
        // Mirrors "lock" but uses the unlock call and the DictionaryUnlock tag.
        mCommands.put(commandName, new ScsCommand(commandName,1, 0) {
            public ScsResult executeCommand(ScsAgentService agent, ScsResultListener listener, int id, List<String> params) {
                return agent.unlockConferenceBridge(listener,id, ConferenceManager.ConferenceActionSource.DictionaryUnlock);
            }
            public boolean validateParams(List<String> params) {
                return (params.size() == 1);
            }
            public String prepareProgressDisplayableMessage(List<String> params) {
                return mApp.getResources().getString(R.string.cmd_progress_unlock_conf);
            }
        });

        commandName = "follow";
        // Exactly one argument, the user, is passed to followUser and also shown in the progress
        // message.
        mCommands.put(commandName, new ScsCommand(commandName,2, 0) {
            public ScsResult executeCommand(ScsAgentService agent, ScsResultListener listener, int id, List<String> params) {
                return agent.followUser(params.get(1),listener,id);
            }
            public boolean validateParams(List<String> params) {
                return (params.size() == 2);
            }
            public String prepareProgressDisplayableMessage(List<String> params) {
                return mApp.getResources().getString(R.string.cmd_progress_activate_follow,params.get(1));
            }
        });

        commandName = "unfollow";
        // Mirrors "follow" and passes the same argument to unfollowUser.
        mCommands.put(commandName, new ScsCommand(commandName,2, 0) {
            public ScsResult executeCommand(ScsAgentService agent, ScsResultListener listener, int id, List<String> params) {
                return agent.unfollowUser(params.get(1),listener,id);
            }
            public boolean validateParams(List<String> params) {
                return (params.size() == 2);
            }
            public String prepareProgressDisplayableMessage(List<String> params) {
                return mApp.getResources().getString(R.string.cmd_progress_deactivate_follow,params.get(1));
            }
        });

        commandName = "record";
        // Takes no arguments and asks the agent to start recording the call.
        mCommands.put(commandName, new ScsCommand(commandName,1, 0) {
            public ScsResult executeCommand(ScsAgentService agent, ScsResultListener listener, int id, List<String> params) {
                return agent.startRecordingCall(listener,id);
            }
            public boolean validateParams(List<String> params) {
                return (params.size() == 1);
            }
            public String prepareProgressDisplayableMessage(List<String> params) {
                return mApp.getResources().getString(R.string.cmd_progress_activate_conf_record);
            }
        });

        commandName = "voicemail";
        // validateParams accepts a second token of "check" or "read" in any case. executeCommand
        // fetches the INBOX folder for "check" and returns SCS_NOT_IMPLEMENTED for any other word.
        mCommands.put(commandName, new ScsCommand(commandName,2, 0) {
            public ScsResult executeCommand(ScsAgentService agent, ScsResultListener listener, int id, List<String> params) {
                if ("check".equalsIgnoreCase(params.get(1))) {
                    return agent.getUserVoicemailMessages(VoicemailFolder.Type.INBOX, listener, id);
                } else {
                    return ScsResult.SCS_NOT_IMPLEMENTED;
                }
            }
            public boolean validateParams(List<String> params) {
                if (params.size() != 2) {
                    return false;
                } else {
                    if ("check".equalsIgnoreCase(params.get(1))) {
                        return true;
                    }

                    if ("read".equalsIgnoreCase(params.get(1))) {
                        return true;
                    }

                }

                return false;
            }

            public String prepareProgressDisplayableMessage(List<String> params) {
                if ("check".equalsIgnoreCase(params.get(1))) {
                   return mApp.getResources().getString(R.string.cmd_progress_check_vm);
                }

                if ("read".equalsIgnoreCase(params.get(1))) {
                    return mApp.getResources().getString(R.string.cmd_progress_read_vm);
                }
                // Reached only when the list was not validated first.
                return null;
            }
        });

        commandName = "voice";
        // Two-token spelling "voice mail check" or "voice mail read". It is the "voicemail" logic
        // with the keyword moved to index 2 and "mail" required at index 1.
        mCommands.put(commandName, new ScsCommand(commandName,3, 0) {
            public ScsResult executeCommand(ScsAgentService agent, ScsResultListener listener, int id, List<String> params) {
                if ("check".equalsIgnoreCase(params.get(2))) {
                    return agent.getUserVoicemailMessages(VoicemailFolder.Type.INBOX, listener, id);
                } else {
                    return ScsResult.SCS_NOT_IMPLEMENTED;
                }
            }
            public boolean validateParams(List<String> params) {
                if (params.size() != 3) {
                    return false;
                } else {
                    if (!"mail".equalsIgnoreCase(params.get(1)))
                        return false;

                    if ("check".equalsIgnoreCase(params.get(2))) {
                        return true;
                    }

                    if ("read".equalsIgnoreCase(params.get(2))) {
                        return true;
                    }

                }
                // Wrong token count, a second token other than "mail", or an unknown third word
                // all end here.
                return false;
            }

            public String prepareProgressDisplayableMessage(List<String> params) {
                if ("check".equalsIgnoreCase(params.get(2))) {
                    return mApp.getResources().getString(R.string.cmd_progress_check_vm);
                }

                if ("read".equalsIgnoreCase(params.get(2))) {
                    return mApp.getResources().getString(R.string.cmd_progress_read_vm);
                }
                return null;
            }
        });


        commandName = "info";
        // Takes no arguments and asks the agent for the user's contact information.
        mCommands.put(commandName, new ScsCommand(commandName,1, 0) {
            public ScsResult executeCommand(ScsAgentService agent, ScsResultListener listener, int id, List<String> params) {
                return agent.getUserContactInformation(listener,id);
            }
            public boolean validateParams(List<String> params) {
                return (params.size() == 1);
            }
            public String prepareProgressDisplayableMessage(List<String> params) {
                return mApp.getResources().getString(R.string.cmd_progress_obtain_contact);
            }
        });

        commandName = "at";
        // "at" and the four keys below all build LocationCommand objects labelled "at", with
        // minParams 1. validateParams still requires at least one argument.
        mCommands.put(commandName, new LocationCommand(commandName,1, 100));
        commandName = "apt";
        mCommands.put(commandName, new LocationCommand("at",1, 100));
        commandName = "abt";
        mCommands.put(commandName, new LocationCommand("at",1, 100));
        commandName = "ant";
        mCommands.put(commandName, new LocationCommand("at",1, 100));
        commandName = "aunt";
        mCommands.put(commandName, new LocationCommand("at",1, 100));

        commandName = "where";
        // The single shared instance keeps the facility from its last executeCommand in mFacility.
        // prepareProgressDisplayableMessage returns "" until executeCommand has run at least once,
        // and after that it reports the most recent facility read.
        mCommands.put(commandName, new ScsCommand("at",1,0) {
            private ScsCallFacility mFacility;
            public ScsResult executeCommand(ScsAgentService agent, ScsResultListener listener, int id, List<String> params) {
                // Only reads the agent's current facility and changes nothing, so the result is
                // always SCS_OK.
                mFacility = agent.getCallFacility();
                return ScsResult.SCS_OK;
            }
            public boolean validateParams(List<String> params) {
                return (params.size() == 1);
            }
            public String prepareProgressDisplayableMessage(List<String> params) {
                if ( mFacility != null) {
                    // A free-form facility shows its raw name or number. Predefined facilities
                    // show their localized name, looked up through the resource id the facility
                    // supplies.
                    if (mFacility.getCallFacility() == ScsCallFacility.Facility.name_or_number) {
                        return mApp.getResources().getString(R.string.at_set_location_command_progress) + " " + mFacility.getNameOrNumber();
                    } else {
                        return mApp.getResources().getString(R.string.at_set_location_command_progress) + " " + mApp.getResources().getString(mFacility.getLocalizedCallFacilityResourceId());
                    }
                } else {
                    return "";
                }
            }
        });

        commandName = "cell";
        // "cell" and "sell" each set the facility to "cell" and accept only the bare word.
        mCommands.put(commandName, new ScsCommand("at",1,0)  {
            public ScsResult executeCommand(ScsAgentService agent, ScsResultListener listener, int id, List<String> params) {
                return agent.setCallFacility(new ScsCallFacility("cell"));
            }
            public boolean validateParams(List<String> params) {
                return (params.size() == 1);
            }
            public String prepareProgressDisplayableMessage(List<String> params) {
                if (params.size() == 1) {
                    return mApp.getResources().getString(R.string.cmd_progress_set_location_cell);
                }
                return "";
            }
        });

        commandName = "sell";
        mCommands.put(commandName, new ScsCommand("at",1,0)  {
            public ScsResult executeCommand(ScsAgentService agent, ScsResultListener listener, int id, List<String> params) {
                return agent.setCallFacility(new ScsCallFacility("cell"));
            }
            public boolean validateParams(List<String> params) {
                return (params.size() == 1);
            }
            public String prepareProgressDisplayableMessage(List<String> params) {
                if (params.size() == 1) {
                    return mApp.getResources().getString(R.string.cmd_progress_set_location_cell);
                }
                return "";
            }
        });

        commandName = "work";
        // "work" and "office" both set the "work" facility and share the same progress text.
        mCommands.put(commandName, new ScsCommand("at",1,0)  {
            public ScsResult executeCommand(ScsAgentService agent, ScsResultListener listener, int id, List<String> params) {
                return agent.setCallFacility(new ScsCallFacility("work"));
            }
            public boolean validateParams(List<String> params) {
                return (params.size() == 1);
            }
            public String prepareProgressDisplayableMessage(List<String> params) {
                if (params.size() == 1) {
                    return mApp.getResources().getString(R.string.cmd_progress_set_location_work);
                }
                return "";
            }
        });

        commandName = "office";
        mCommands.put(commandName, new ScsCommand("at",1,0)  {
            public ScsResult executeCommand(ScsAgentService agent, ScsResultListener listener, int id, List<String> params) {
                return agent.setCallFacility(new ScsCallFacility("work"));
            }
            public boolean validateParams(List<String> params) {
                return (params.size() == 1);
            }
            public String prepareProgressDisplayableMessage(List<String> params) {
                if (params.size() == 1) {
                    return mApp.getResources().getString(R.string.cmd_progress_set_location_work);
                }
                return "";
            }
        });

        commandName = "home";
        // Accepts only the bare word and sets the facility to "home".
        mCommands.put(commandName, new ScsCommand("at",1,0)  {
            public  ScsResult executeCommand(ScsAgentService agent, ScsResultListener listener, int id, List<String> params) {
                return agent.setCallFacility(new ScsCallFacility("home"));
            }
            public boolean validateParams(List<String> params) {
                return (params.size() == 1);
            }
            public String prepareProgressDisplayableMessage(List<String> params) {
                if (params.size() == 1) {
                    return mApp.getResources().getString(R.string.cmd_progress_set_location_home);
                }
                return "";
            }
        });


    }

    /**
     * Lookup is case-insensitive because keys are stored lowercase and the input is lowercased
     * with the default locale. It returns null for an unknown word or before Init, and throws a
     * NullPointerException if command is null.
     */
    public static ScsCommand getCommand(String command) {
        command = command.toLowerCase();
        return mCommands.get(command);
    }




}
