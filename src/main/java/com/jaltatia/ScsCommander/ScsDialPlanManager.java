/*
 * Keeps an ordered list of dial plan rules in the app's default SharedPreferences and rewrites
 * dial destinations with the first rule that matches. The rule count lives under
 * "DIALPLAN_NUMBER_OF_RULES", and each rule field is stored under a key prefix followed by the
 * 1-based rule index. Each ScsDialPlanRule reads its fields once, when it is constructed, so a
 * rule object is a snapshot of storage at that moment. transform calls findDialPlanRule and then
 * the rule's applyDialPlanRule; the manager hands itself to the agent service as its
 * DialPlanProvider on bind and on reconnect. The editing methods gather their writes in one Editor
 * and commit them together at the end.
 */
package com.jaltatia.ScsCommander;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.DialPlanProvider;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;

public class ScsDialPlanManager implements CommanderMgrComponentIf, DialPlanProvider  {
    private static ScsLog Log = new ScsLog(ScsDialPlanManager.class);

    /**
     * A count of 0 means no rules exist, so findDialPlanRule returns null and transform passes the
     * destination through unchanged.
     */
    private static final int DEFAULT_NUMBER_OF_RULE = 0;
    
    /**
     * The per-field key prefixes; the getXxxKey methods below append the rule index to them.
     */
    public static String getIsActiveKeyPrefix(){
        return "DIAL_PLAN_ACTIVE_";
    }

    public static String getPrefixKeyPrefix(){
        return "DIAL_PLAN_PREFIX_";
    }

    public static String getAbsorbLengthKeyPrefix(){
        return "DIAL_PLAN_ABSORB_LENGTH_";
    }

    public static String getInsertKeyPrefix(){
        return "DIAL_PLAN_INSERT_";
    }

    public static String getSuffixLengthKeyPrefix(){
        return "DIAL_PLAN_SUFFIX_LENGTH_";
    }

    public static String getInterceptKeyPrefix(){
        return "DIAL_PLAN_INTERCEPT_";
    }

    public static  String getScreenKeyPrefix(){
        return "DIAL_PLAN_SCREEN_";
    }
    
    /**
     * For example, getIsActiveKey(2) yields "DIAL_PLAN_ACTIVE_2".
     */
    public static String getIsActiveKey(int dialPlanRuleIdx) {
        return getIsActiveKeyPrefix() + dialPlanRuleIdx;
    }

    public static String getPrefixKey(int dialPlanRuleIdx) {
        return getPrefixKeyPrefix() + dialPlanRuleIdx;
    }

    public static String getAbsorbLengthKey(int dialPlanRuleIdx) {
        return getAbsorbLengthKeyPrefix() + dialPlanRuleIdx;
    }

    public static String getInsertKey(int dialPlanRuleIdx) {
        return getInsertKeyPrefix() + dialPlanRuleIdx;
    }
    
    public static String getSuffixLengthKey(int dialPlanRuleIdx) {
        return getSuffixLengthKeyPrefix() + dialPlanRuleIdx;
    }

    public static String getInterceptKey(int dialPlanRuleIdx) {
        return getInterceptKeyPrefix() + dialPlanRuleIdx;
    }

    public static String getScreenKey(int dialPlanRuleIdx) {
        return getScreenKeyPrefix() + dialPlanRuleIdx;
    }
    
    /**
     * This is an inner (non-static) class because readFromStorage needs the outer manager's mApp
     * as its Context.
     */
    public class ScsDialPlanRule{
        private int mId;

        private boolean mIsActive;

        private String mPrefix;

        /**
         * The number of leading characters that applyDialPlanRule drops from the destination; it
         * is independent of the prefix length.
         */
        private int mAbsorbLength; 

        private String mInsertString;

        /**
         * The required length of the text after the prefix; -1 accepts any length.
         */
        private int mSuffixLength;

        private boolean mIsIntercept;

        private static final String DEFAULT_PREFIX_STRING  = "";

        /**
         * The numeric fields are stored as strings, so their defaults are strings too, and
         * readFromStorage parses them.
         */
        private static final String DEFAULT_ABSORB_LENGTH  = "0";

        private static final String DEFAULT_INSERT_STRING  = "";

        private static final String DEFAULT_SUFFIX_STRING  = "-1";

        private static final boolean DEFAULT_RULE_ACTIVE = false;

        /**
         * A rule that has never been saved reads as inactive but with intercept enabled.
         */
        private static final boolean DEFAULT_RULE_INTERCEPT = true;

        /**
         * Loads the fields at once, so the outer manager's mApp must already be set.
         */
        ScsDialPlanRule(int dialPlanRuleIdx){
            mId = dialPlanRuleIdx;
            readFromStorage();
        }

        public boolean isActive() {
            return mIsActive;
        }

        /**
         * groupId is passed to the resource string as a format argument.
         */
        public String getActiveAsString(Context appContext, String groupId){
            String retString;
            if(isActive()){
                retString = appContext.getResources().getString(R.string.dial_plan_active, groupId);
            }else{
                retString = appContext.getResources().getString(R.string.dial_plan_inactive, groupId);
            }
            return retString;
        }

        public boolean isInterceptEnabled(){
            return mIsIntercept;
        }

        /**
         * A rule matches only when it is active, the destination starts with the prefix, and the
         * rest is either unconstrained (suffix -1) or exactly mSuffixLength long. With prefix "9"
         * and suffix 10, "95551234567" leaves "5551234567" (10 characters) and matches. An empty
         * prefix matches every destination.
         */
        public boolean isMatch(String dialPlanString){
            Log.d("ScsCommander", "ScsDialPlanRule::isMatch " + dialPlanString);
            if(!mIsActive){
                Log.d("ScsCommander", "ScsDialPlanRule dial plan rule not active: " + mId);
                return false;
            }

            if(!dialPlanString.startsWith(mPrefix)){
                Log.d("ScsCommander", "ScsDialPlanRule::isMatch dial plan rule: " + mId + " prefix doesn't match: " + mPrefix);
                return false;
            }

            if(mSuffixLength == -1){
                Log.d("ScsCommander", "isMatch dial plan rule: " + mId + " suffix -1");
                return true;
            }

            // The suffix length is measured after the prefix, not after mAbsorbLength characters.
            String remainder = dialPlanString.substring(mPrefix.length());
            if(remainder.length() == mSuffixLength){
                Log.d("ScsCommander", "ScsDialPlanRule::isMatch dial plan rule: " + mId + " match suffix: " + mSuffixLength);
                return true;
            }

            return false;
        }

        /**
         * Drops mAbsorbLength leading characters and puts mInsertString in front of what remains.
         * With absorb 1 and insert "+1", "95551234567" becomes "+15551234567". This method does
         * not check isMatch or mIsActive; callers select the rule first.
         */
        public String applyDialPlanRule(String dialPlanString){

            Log.d("ScsCommander", "ScsDialPlanRule::applyDialPlanRule " + dialPlanString);
            String returnString;
            String remainder;
            try{
                Log.d("ScsCommander", "ScsDialPlanRule::applyDialPlanRule absorb: " + mAbsorbLength);
                remainder = dialPlanString.substring(mAbsorbLength);
            }catch(IndexOutOfBoundsException e){
                remainder = new String();
            }
            Log.d("ScsCommander", "ScsDialPlanRule::applyDialPlanRule insert: " + mInsertString);
            returnString = mInsertString.concat(remainder);
            
            return returnString;
        }
        
        /**
         * Booleans are read as booleans and the lengths as strings. Integer.decode accepts the
         * "0x" and "#" hex forms and reads a leading 0 as octal. Unparseable text falls back to an
         * absorb length of 0 and a suffix length of -1.
         */
        private void readFromStorage(){
            
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp);
            mIsActive = settings.getBoolean(getIsActiveKeyPrefix() + mId, DEFAULT_RULE_ACTIVE);

            try{
                String abs = settings.getString(getAbsorbLengthKeyPrefix() + mId, DEFAULT_ABSORB_LENGTH);
                mAbsorbLength = Integer.decode(abs);
            }catch(NumberFormatException nfe){
                mAbsorbLength = 0;
            }

            mInsertString = settings.getString(getInsertKeyPrefix() + mId, DEFAULT_INSERT_STRING);
            mPrefix = settings.getString(getPrefixKeyPrefix() + mId, DEFAULT_PREFIX_STRING);
            try{
                String sfx = settings.getString(getSuffixLengthKeyPrefix() + mId, DEFAULT_SUFFIX_STRING);
                mSuffixLength = Integer.decode(sfx);
            }catch(NumberFormatException nfe){
                
                mSuffixLength = -1;
            }

            mIsIntercept = settings.getBoolean(getInterceptKeyPrefix() + mId, DEFAULT_RULE_INTERCEPT);
        }

        public int getAbsorbLength() {
            return mAbsorbLength;
        }

        public String getPrefix() {
            return mPrefix;
        }

        public String getInsert(){
            return mInsertString;
        }

        public int getSuffixLength() {
            return mSuffixLength;
        }

        /**
         * A negative suffix length is shown as the localized "any characters" text instead of the
         * number.
         */
        public String getSuffixLengthAsString(Context appContext){
            String retString;
            int sl = getSuffixLength();
            if(sl < 0){
                retString = appContext.getResources().getString(R.string.dial_plan_any_characters);
            }else{
                retString = Integer.toString(getSuffixLength());
            }

            return retString;
        }
    }

    /**
     * Serves as the Context for every SharedPreferences lookup, including the ones made inside
     * ScsDialPlanRule.
     */
    private ScsCommander mApp;

    ScsDialPlanManager(ScsCommander appRef){
        Log.d("ScsCommander", "ctor");
        mApp = appRef;
    }

    /**
     * initialize and terminate only log; the rules are read from storage on demand, so there is
     * nothing to set up or release.
     */
    void initialize(){
        Log.d("ScsCommander", "initialize");
    }

    void terminate(){
        Log.d("ScsCommander", "terminate");
    }

    /**
     * Scans rules 1 through the stored count in order and returns the first match, so a lower
     * index takes priority. Each iteration builds a new rule, which rereads storage. Returns null
     * when no rule matches or the count is 0.
     */
    public ScsDialPlanRule findDialPlanRule(String dialPlanString) {
        
        Log.d("ScsCommander", "findDialPlanRule " + dialPlanString);
        int i;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp);
        int max = settings.getInt("DIALPLAN_NUMBER_OF_RULES", DEFAULT_NUMBER_OF_RULE);
        ScsDialPlanRule rule;
        for(i = 1; i <= max; i++){
            rule = new ScsDialPlanRule(i);
            if(rule.isMatch(dialPlanString)){
                Log.d("ScsCommander", "applyDialPlanRule dial plan rule match: " + i);
                return rule;
            }else{
                Log.d("ScsCommander", "ScsDialPlanManager dial plan rules did not match: " + max);
            }
        }

        return null;
    }

    /**
     * Returns null for an inactive rule instead of the destination, and otherwise rewrites it
     * without checking whether it matches.
     */
    private String applyDialPlanRule(int id, String dialPlanString) {
        
        Log.d("ScsCommander", "applyDialPlanRule " + id + " dest: " + dialPlanString);
        ScsDialPlanRule rule = new ScsDialPlanRule(id);
        if(!rule.isActive()){
            Log.d("ScsCommander", "ScsDialPlanManager dial plan rule not active: " + id);
            return null;
        }
        return rule.applyDialPlanRule(dialPlanString);
    }
    
    
    /**
     * The active check here comes before isMatch, which checks the active flag again.
     */
    private boolean isDialPlanRuleMatch(int id, String dialPlanString) {
        
        Log.d("ScsCommander", "isDialPlanRuleMatch " + id + " dest: " + dialPlanString);
        ScsDialPlanRule rule = new ScsDialPlanRule(id);
        if(!rule.isActive()){
            Log.d("ScsCommander", "isDialPlanRuleMatch dial plan rule not active: " + id);
            return false;
        }
        return rule.isMatch(dialPlanString);
    }

    /**
     * Only indices 1 through the stored count are valid; anything else logs an error and yields
     * null.
     */
    public synchronized ScsDialPlanRule getDialPlanRule(int ruleId) {
        int max = getNumberOfDialPlanRules();

        if(ruleId <= 0 || ruleId > max){
            /*Rule numbering starts from 1*/
            Log.e("ScsCommander", "getDialPlanRule does not exist: " + ruleId + " max " + max);
            return null;
        }
        
        return new ScsDialPlanRule(ruleId);
    }

    public synchronized int getNumberOfDialPlanRules() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp);
        return settings.getInt("DIALPLAN_NUMBER_OF_RULES", DEFAULT_NUMBER_OF_RULE);
    }

    /**
     * Rejects a negative total. When shrinking, it also removes the field keys of the dropped
     * indices, so a later growth starts those slots from defaults. Growing writes no field keys.
     * For example, going from 5 to 3 removes the keys of rules 4 and 5.
     */
    public synchronized boolean setNumberOfDialPlanRules(int total) {
        Log.d("ScsCommander", "setNumberOfDialPlanRules : " + total);
        if(total < 0){
            return false;
        }
        int oldTotal = getNumberOfDialPlanRules();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("DIALPLAN_NUMBER_OF_RULES", total);
        // Deletion starts at the first index past the new last rule and runs through the old
        // count.
        total = total + 1;
        while(total <= oldTotal){
            Log.d("ScsCommander", "setNumberOfDialPlanRules delete rule " + total);
            editor.remove(getIsActiveKey(total));
            editor.remove(getAbsorbLengthKey(total));
            editor.remove(getPrefixKey(total));
            editor.remove(getInsertKey(total));
            editor.remove(getInterceptKey(total));
            editor.remove(getSuffixLengthKey(total));

            total++;
        }
        return editor.commit();
    }

    /**
     * The new last rule has no stored fields, so it reads as inactive with an empty prefix, absorb
     * 0, an empty insert, any suffix length and intercept on.
     */
    public synchronized void incrementNumberOfDialPlanRules() {
        int max = getNumberOfDialPlanRules();
        setNumberOfDialPlanRules(max + 1);
    }

    /**
     * Deletes by shifting each later rule down one slot, then clearing the last slot and lowering
     * the count. With 4 rules, deleting rule 2 copies 3 to 2 and 4 to 3, removes the keys of slot
     * 4 and stores 3.
     */
    public synchronized boolean deleteDialPlanRule(int ruleId) {
        Log.d("ScsCommander", "deleteDialPlanRule : " + ruleId);
        if (ruleId <= 0) {
            return false;
        }

        int max  = getNumberOfDialPlanRules();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = settings.edit();

        while(ruleId < max){
            Log.d("ScsCommander", "deleteDialPlanRule move rule " + ruleId);
            // The read uses slot ruleId + 1, which this loop has not yet overwritten, and the
            // Editor's pending writes stay out of storage until commit, so every copy sees the
            // original values.
            ScsDialPlanRule tmp = getDialPlanRule(ruleId + 1);
            editor.putBoolean(getIsActiveKey(ruleId), tmp.isActive());
            // Lengths are written back as strings because readFromStorage reads them with
            // getString and Integer.decode.
            editor.putString(getAbsorbLengthKey(ruleId), Integer.toString(tmp.getAbsorbLength()));
            editor.putString(getPrefixKey(ruleId), tmp.getPrefix());
            editor.putString(getInsertKey(ruleId), tmp.getInsert());
            editor.putBoolean(getInterceptKey(ruleId), tmp.isInterceptEnabled());
            editor.putString(getSuffixLengthKey(ruleId), Integer.toString(tmp.getSuffixLength()));

            ruleId++;
        }

        Log.d("ScsCommander", "deleteDialPlanRule delete rule " + max);
        editor.remove(getIsActiveKey(max));
        editor.remove(getAbsorbLengthKey(max));
        editor.remove(getPrefixKey(max));
        editor.remove(getInsertKey(max));
        editor.remove(getInterceptKey(max));
        editor.remove(getSuffixLengthKey(max));
        
        max--;
        editor.putInt("DIALPLAN_NUMBER_OF_RULES", max);
        return editor.commit();
    }

    /**
     * Rule 1 is already first, so anything below 2 is refused.
     */
    public synchronized boolean moveDialPlanRuleUp(int ruleId) {
        Log.d("ScsCommander", "moveDialPlanRuleUp : " + ruleId);
        if (ruleId < 2) {
            return false;
        }
        
        return swapDialPlanRules(ruleId, ruleId - 1);
    }

    /**
     * The last rule, or any index outside 1 through the count, cannot move down.
     */
    public synchronized boolean moveDialPlanRuleDown(int ruleId) {
        Log.d("ScsCommander", "moveDialPlanRuleUp : " + ruleId);
        int max  = getNumberOfDialPlanRules();
        if (ruleId <= 0 || ruleId >= max) {
            return false;
        }

        return swapDialPlanRules(ruleId, ruleId + 1);
    }

    /**
     * Both rules are snapshotted before any write, so each slot receives the other's original
     * values, and a single commit applies the whole swap.
     */
    private synchronized boolean swapDialPlanRules(int left, int right) {
        Log.d("ScsCommander", "swapDialPlanRules " + left + " " + right);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = settings.edit();

        ScsDialPlanRule leftRule = getDialPlanRule(left);
        ScsDialPlanRule rightRule = getDialPlanRule(right);
        
        editor.putBoolean(getIsActiveKey(right), leftRule.isActive());
        editor.putString(getAbsorbLengthKey(right), Integer.toString(leftRule.getAbsorbLength()));
        editor.putString(getPrefixKey(right), leftRule.getPrefix());
        editor.putString(getInsertKey(right), leftRule.getInsert());
        editor.putBoolean(getInterceptKey(right), leftRule.isInterceptEnabled());
        editor.putString(getSuffixLengthKey(right), Integer.toString(leftRule.getSuffixLength()));

        editor.putBoolean(getIsActiveKey(left), rightRule.isActive());
        editor.putString(getAbsorbLengthKey(left), Integer.toString(rightRule.getAbsorbLength()));
        editor.putString(getPrefixKey(left), rightRule.getPrefix());
        editor.putString(getInsertKey(left), rightRule.getInsert());
        editor.putBoolean(getInterceptKey(left), rightRule.isInterceptEnabled());
        editor.putString(getSuffixLengthKey(left), Integer.toString(rightRule.getSuffixLength()));

        return editor.commit();
    }

    /**
     * Changes only the active flag; the other fields stay as stored.
     */
    public synchronized boolean disableDialPlanRule(int ruleId){
        Log.d("ScsCommander", "disableDialPlanRule : " + ruleId);
        int max  = getNumberOfDialPlanRules();
        if (ruleId <= 0 || ruleId > max) {
            return false;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(getIsActiveKey(ruleId), false);
        return editor.commit();
    }

    public synchronized boolean enableDialPlanRule(int ruleId){
        Log.d("ScsCommander", "enableDialPlanRule : " + ruleId);
        int max  = getNumberOfDialPlanRules();
        if (ruleId <= 0 || ruleId > max) {
            return false;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(getIsActiveKey(ruleId), true);
        return editor.commit();
    }

    /**
     * Removes every stored field of the rule, so it falls back to the defaults (inactive, empty
     * prefix and insert, absorb 0, any suffix length, intercept on) while keeping its slot and the
     * rule count.
     */
    public synchronized boolean resetDialPlanRuleUp(int ruleId){
        Log.d("ScsCommander", "resetDialPlanRuleUp : " + ruleId);
        int max  = getNumberOfDialPlanRules();
        if (ruleId <= 0 || ruleId > max) {
            return false;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(getIsActiveKey(ruleId));
        editor.remove(getAbsorbLengthKey(ruleId));
        editor.remove(getPrefixKey(ruleId));
        editor.remove(getInsertKey(ruleId));
        editor.remove(getInterceptKey(ruleId));
        editor.remove(getSuffixLengthKey(ruleId));
        return editor.commit();
    }

    /**
     * Returns the destination unchanged when no rule matches; the matching rule's intercept flag
     * is not consulted here.
     */
    @Override
    public String transform(String dialDest) {
        String ret = dialDest;
        ScsDialPlanRule rule = findDialPlanRule(dialDest);
        if (rule != null) {
            ret = rule.applyDialPlanRule(dialDest);
        }
        return ret;
    }
    
    // CommanderMgrComponentIf implementation
    @Override
    public String getComponentName() {
        // Uses the class's simple name as the component name.
        return ScsDialPlanManager.class.getSimpleName();
    }

    @Override
    public void onApplicationStarted(ScsCommander appMgrRef) {
        this.initialize();
    }
    
    @Override
    public void onApplicationRestarted(ScsCommander appMgrRef) {
        this.initialize();
    }
    
    /**
     * Registering here is what lets the agent service route destinations through transform.
     */
    @Override
    public void onScsAgentServiceBound(ScsCommander appMgrRef,
            ScsAgentService.LocalBinder agentLocalBinder) {
        agentLocalBinder.setDialPlanProvider(this);
    }
    
    @Override
    public void onScsAgentServiceUnbound(ScsCommander appMgrRef) {
    }
    
    @Override
    public void onAppOperational(ScsCommander appMgrRef,
            ServerInformation serverInfo) {
    }
    
    @Override
    public void onUserImInfoObtained(ScsCommander appMgrRef,
            ScsUserImInfo userImInfo) {
    }
    
    @Override
    public void onXmppConnected(ScsCommander appMgrRef, XmppConnection xmppConn,
            boolean newlyCreated) {
    }
    
    @Override
    public void onXmppDisconnected(ScsCommander appMgrRef) {
    }
    
    @Override
    public void onMediaMounted(ScsCommander appMgrRef) {
    }
    
    @Override
    public void onMediaUnMounted(ScsCommander appMgrRef) {
    }
    
    @Override
    public void onNetworkConnected(ScsCommander appMgrRef) {
    }
    
    @Override
    public void onNetworkDisconnected(ScsCommander appMgrRef) {
    }
    
    /**
     * Registers again on reconnect, as on the first bind, so the service has the provider after a
     * new binder.
     */
    @Override
    public void onApplicationReconnect(ScsCommander appMgrRef,
            ScsAgentService.LocalBinder agentLocalBinder) {
        agentLocalBinder.setDialPlanProvider(this);
    }

    /**
     * Shutdown runs terminate, which only logs.
     */
    @Override
    public void onApplicationShutdown(ScsCommander appMgrRef,
            ScsCommander.AppShutdownOrigin origin) {
        this.terminate();
    }
    
    /**
     * Returns false; the rules are reread from storage on every use, so a settings change needs no
     * action here.
     */
    @Override
    public boolean onApplicationSettingsChanged(ScsCommander appMgrRef) {
        return false;
    }
}
