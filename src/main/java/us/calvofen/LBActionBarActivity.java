package us.calvofen;

/**
 * Base of screens that a network request closes with a result once it succeeds
 * (InvitationSendPOSTRequest casts its context to this class to call setResult and finish).
 * Otherwise it is an LBActivity.
 */
public class LBActionBarActivity extends LBActivity {
}
