/*
 * Shows one prospect's details and offers ways to contact them or add them to the user's own list.
 * A static flag, isAdd, picks between two modes: contact mode lights up call, text, email, report
 * and script buttons, and add mode hides those and shows only the add button and the has-phone and
 * has-email checks. Every server request is a started AppWebService intent carrying an "imsg"
 * string, and replies come back as broadcasts to three receivers that are registered in onResume
 * and removed in onPause, each reading an "omsg" extra. Static fields hold the selected prospect,
 * the scripts, two views and the contact flags, so the static dialog fragments and completeContact
 * can reach them. They are only filled in by onCreate.
 */
package dalnelor.classagent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProspectInfoActivity extends ReeherAbstractActivity {
	
	private ProspectInfoAdapter adapter;
	/**
	 * A static copy of the user's workflow choice, taken in onCreate, so that the static
	 * ContactTypeDialogFragment and updateAfterComplete can read it without an activity instance.
	 */
	private static boolean usingNewWorkflow;
	
	private boolean hasAcceptedTOSLocal;
	/**
	 * Read only in onCreate to choose between contact mode and add mode; nothing here resets it,
	 * so it keeps whatever value it was last given.
	 */
	public static boolean isAdd;
	/**
	 * The application context, not the activity, so that static code such as completeContact and
	 * the fragments' toasts can start services and show toasts.
	 */
	private static Context aContext;
	/**
	 * The prospect this screen shows. It is reloaded from Entity.getSelectedProspect() in onCreate
	 * and again whenever ProspectInfoListener receives a reply that is not an error.
	 */
	private static Entity selectedEntity;
	
	
	private LinearLayout callFrame, textFrame, emailFrame;
	private ImageView callImg, textImg, emailImg;
	private TextView callLabel, textLabel, emailLabel;
	private TextView prospectName;
	/**
	 * Static so that updateAfterComplete, which is static, can make it visible again after a
	 * thank-you contact.
	 */
	private static TextView prospectTitle;
	private static TextView nextAction;
	private TextView nextActionLabel;
	
	private ExpandableListView prospectInfoLV;
	private Button reportBtn;
	private Button logActivityBtn;
	private Button callScriptBtn;
	private Button addProspectBtn;
	private ImageView removeBtn;
	private TextView hasEmailLabel;
    private ImageView emailCheck;
    private ImageView phoneCheck;
    private TextView hasPhoneLabel;
    
	/**
	 * These script fields keep the last stored value until it is replaced. A null callScript shows
	 * as "N/A" in the plain call-script dialog.
	 */
	private static String callScript;
	private static String textScript;
	private static String emailScript;
	private static String emailScriptSubject;
	private static String thankYouScriptType;
	
	/**
	 * Static so the dialog fragments can set it. When either flag is true at the next onResume,
	 * the prospect is fetched again and both flags are cleared.
	 */
	public static boolean didContact;
	public static boolean didReportOutcome;
	/**
	 * Set after a thank-you text or email is drafted, so that on returning from the messaging app
	 * onResume shows one "Contact completed" toast.
	 */
	private boolean completedContact;
	
    private ProspectInfoListener receiver;
    private ProspectGetScriptListener scriptReceiver;
    private AddProspectListener addReceiver;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Slides in from the right. Both back paths use the reverse pair so that leaving mirrors
        // entering.
        overridePendingTransition(R.animator.slide_in_right,R.animator.slide_out_left);
        
        // The workflow decides the layout, and the layout decides which views exist.
        // logActivityBtn is only looked up, and only used, when the new workflow is on.
        User user = User.getUser();
		if(user.usingNewWorkflow){
			usingNewWorkflow = true;
			setContentView(R.layout.activity_prospect_info_new_workflow);
		}else{
			usingNewWorkflow = false;
			setContentView(R.layout.activity_prospect_info);
		}
        
        aContext = getApplicationContext();
        completedContact = false;
        
        didContact = false;
        didReportOutcome = false;
        
        // It must be set before anything below reads name, phones, email or next step.
        selectedEntity = Entity.getSelectedProspect();
        
        prospectName = (TextView) findViewById(R.id.prospectName);
        prospectTitle = (TextView) findViewById(R.id.prospectTitle);
        nextAction = (TextView) findViewById(R.id.nextAction);
        nextActionLabel = (TextView)findViewById(R.id.nextActionStaticLabel);
        prospectInfoLV = (ExpandableListView) findViewById(R.id.prospectInfoListView);
        
        
        prospectName.setText(selectedEntity.name);
        // Marquee only scrolls while the view is selected, so setSelected(true) is what starts a
        // long name moving.
        prospectName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        prospectName.setSingleLine(true);
        prospectName.setSelected(true);
        
		// The title shows only when there is a job title. For a job title "Director" and employer
		// "City Hall" it reads "Director @ City Hall", and with no employer it is just "Director".
		if(!StringUtil.isEmpty(selectedEntity.jobTitle)){
			StringBuilder title = new StringBuilder();
			title.append(selectedEntity.jobTitle);
			if(!StringUtil.isEmpty(selectedEntity.employer)){
				title.append(" @ ");
				title.append(selectedEntity.employer);
			}
			prospectTitle.setText(title);
		}
        
        // The new workflow shows nextStep under a "What's Next" label with a marquee. The old
        // workflow shows nextAction as plain text.
        if(usingNewWorkflow){
        	nextActionLabel.setText("What's Next: ");
        	nextAction.setText(selectedEntity.nextStep);
        	nextAction.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        	nextAction.setSingleLine(true);
			nextAction.setSelected(true);
        }else{
        	nextAction.setText(selectedEntity.nextAction);
        }
        
        adapter = new ProspectInfoAdapter(this);
        
        prospectInfoLV.setClickable(true);
        prospectInfoLV.setAdapter(adapter);
        prospectInfoLV.setCacheColorHint(Color.TRANSPARENT);
        // Opens the adapter's first three groups so they appear expanded when the screen opens.
        prospectInfoLV.expandGroup(0);
        prospectInfoLV.expandGroup(1);
        prospectInfoLV.expandGroup(2);
        
        callFrame = (LinearLayout) findViewById(R.id.infoCallBtn);
        textFrame = (LinearLayout) findViewById(R.id.infoTextBtn);
        emailFrame = (LinearLayout) findViewById(R.id.infoEmailBtn);
        
        callImg = (ImageView) findViewById(R.id.infoCallImg);
        textImg = (ImageView) findViewById(R.id.infoTextImg);
        emailImg = (ImageView) findViewById(R.id.infoEmailImg);
        
        callLabel = (TextView) findViewById(R.id.infoCallLabel);
        textLabel = (TextView) findViewById(R.id.infoTextLabel);
        emailLabel = (TextView) findViewById(R.id.infoEmailLabel);
        
        removeBtn = (ImageView) findViewById(R.id.removeUserBtn);
        reportBtn = (Button) findViewById(R.id.reportOutcomeBtn);
        callScriptBtn = (Button) findViewById(R.id.callScriptBtn);
        if(usingNewWorkflow){
        	logActivityBtn = (Button) findViewById(R.id.logActivityBtn);	
        }
        addProspectBtn = (Button) findViewById(R.id.addProspectBtn);
        hasEmailLabel = (TextView) findViewById(R.id.hasEmailLabel);
        hasPhoneLabel = (TextView) findViewById(R.id.hasPhoneLabel);
        emailCheck = (ImageView) findViewById(R.id.emailCheck);
        phoneCheck = (ImageView) findViewById(R.id.phoneCheck);
        
        
        hasAcceptedTOSLocal = false;
        
        // A number counts as present when it is neither "n/a" in any case nor empty. A null value
        // passes both tests and so counts as present.
        String pph = selectedEntity.primaryPhone;
		String ph = selectedEntity.phone;
		
		List<String> phoneList = new ArrayList<String>();
          
		if(!"n/a".equalsIgnoreCase(pph) && !"".equals(pph)){
			phoneList.add("Primary phone ("+pph+")");
		}
		
		if(!"n/a".equalsIgnoreCase(ph) && !"".equals(ph)){
			phoneList.add("Mobile phone ("+ph+")");
		}
		
		// "Cancel" is always the last entry. CallProspectDialogFragment relies on this and ignores
		// the last index. With both numbers present the array is ["Primary phone (…)", "Mobile
		// phone (…)", "Cancel"].
		phoneList.add("Cancel");
		
		final String[] phoneListArr = phoneList.toArray(new String[phoneList.size()]);
		
		// Contact mode. Each action frame stays in its default look and has no click listener
		// unless the matching contact detail is present.
		if(!isAdd){

			// Calling needs either number. Texting below needs the mobile number, because draftSMS
			// only sends to phone.
			if((!"n/a".equalsIgnoreCase(ph) && !"".equals(ph)) || (!"n/a".equalsIgnoreCase(pph) && !"".equals(pph))){
				
				callFrame.setBackgroundColor(LoginActivity.secondaryColor);
	            callImg.setImageResource(R.drawable.phone_white);
	            callLabel.setTextColor(LoginActivity.secondaryTextColor);
	            
	            callFrame.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						showCallDialog(phoneListArr, pph, ph);
					}
	            });
			}
	        
			// Texting first requests the "Text" script. The reply reaches
			// ProspectGetScriptListener, which opens the SMS draft.
			if((!"n/a".equalsIgnoreCase(ph) && !"".equals(ph))){
				
				textFrame.setBackgroundColor(LoginActivity.secondaryColor);
	            textImg.setImageResource(R.drawable.text_white);
	            textLabel.setTextColor(LoginActivity.secondaryTextColor);
	            
	            textFrame.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						getScript(v, "Text");
					}
	            });
			}
	        
	        
			// Email works the same way: a "Email" script request is answered by draftEmail in the
			// script receiver.
			if(!"".equals(selectedEntity.email) && !"n/a".equalsIgnoreCase(selectedEntity.email)){

				emailFrame.setBackgroundColor(LoginActivity.secondaryColor);
				emailImg.setImageResource(R.drawable.email_2_white);
				emailLabel.setTextColor(LoginActivity.secondaryTextColor);
	            
	            emailFrame.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						getScript(v, "Email");
					}
	            });			
	        }
			
		
	        reportBtn.setBackgroundColor(LoginActivity.secondaryColor);
	        reportBtn.setTextColor(LoginActivity.secondaryTextColor);
	        
	        // The button reads "edit" instead of "report" when an outcome is already recorded or
	        // the prospect has an event attendance ID.
	        if(Entity.hasDonationStatusReported || !StringUtil.isEmpty(selectedEntity.eventAttendanceID)){
	        	reportBtn.setText(R.string.editOutcome);
	        }
	        
	        callScriptBtn.setBackgroundColor(LoginActivity.primaryColor);
	        callScriptBtn.setTextColor(LoginActivity.primaryTextColor);
	        
	        if(usingNewWorkflow){
		        logActivityBtn.setBackgroundColor(LoginActivity.primaryColor);
		        logActivityBtn.setTextColor(LoginActivity.primaryTextColor);	
	        }
	        
	        // Add mode's own controls are hidden in contact mode.
	        addProspectBtn.setVisibility(View.GONE);
	        
	        hasPhoneLabel.setVisibility(View.GONE);
			hasEmailLabel.setVisibility(View.GONE);
			phoneCheck.setVisibility(View.GONE);
			emailCheck.setVisibility(View.GONE);
	        
			// In the old workflow, a prospect due a thank-you loses the title line until
			// updateAfterComplete shows it again.
			if(selectedEntity.nextAction.contains("send thank you")){
				prospectTitle.setVisibility(View.GONE);
			}
			
		}else{
			
			// Add mode: every contact control is hidden. INVISIBLE is used for the next-action
			// pair so they keep their layout space, while GONE frees it.
			callFrame.setVisibility(View.GONE);
	        textFrame.setVisibility(View.GONE);
	        emailFrame.setVisibility(View.GONE); 
	        removeBtn.setVisibility(View.GONE); 
	        reportBtn.setVisibility(View.GONE); 
	        callScriptBtn.setVisibility(View.GONE);
	        if(usingNewWorkflow){
				logActivityBtn.setVisibility(View.GONE);
	        }
	        nextAction.setVisibility(View.INVISIBLE);
	        nextActionLabel.setVisibility(View.INVISIBLE);
	        
	        // An already assigned prospect ("1") cannot be added again, so its add button is
	        // hidden. It is still styled below.
	        if("1".equals(selectedEntity.isAssigned)){
				addProspectBtn.setVisibility(View.GONE);
			}
	        
	        addProspectBtn.setBackgroundColor(LoginActivity.secondaryColor);
	        addProspectBtn.setTextColor(LoginActivity.secondaryTextColor);
	        
			// The checks keep their layout image unless a detail is missing. Email fails when
			// empty or "n/a", and phone fails only when both numbers are exactly "n/a" in any
			// case.
			if("".equals(selectedEntity.email) || "n/a".equalsIgnoreCase(selectedEntity.email)){
				emailCheck.setImageResource(R.drawable.red_x);
			}
			
			if("n/a".equalsIgnoreCase(selectedEntity.phone) && "n/a".equalsIgnoreCase(selectedEntity.primaryPhone)){
				phoneCheck.setImageResource(R.drawable.red_x);
			}
			
		}
        
        removeBtn = (ImageView) findViewById(R.id.removeUserBtn);
        User aUser = User.getUser();
        
        Campaign selectedCampaign = User.getCampaignByID(aUser.campaignID);
        
        // Campaigns that cannot add agents hide the remove button. INVISIBLE keeps its space in
        // the layout.
        if(!selectedCampaign.canAddAgents()){
			removeBtn.setVisibility(View.INVISIBLE);
		}
        
        RelativeLayout backButtonBtn = (RelativeLayout) findViewById(R.id.backButtonView);
        
        // Behaves the same as onBackPressed: finish, then the reverse slide.
        backButtonBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ProspectInfoActivity.this.finish();
				overridePendingTransition(R.animator.slide_in_left,R.animator.slide_out_right);
			}
        });

    }

	@Override
	public void onPause() {
		super.onPause();
		
		// Removes the three receivers registered in onResume. Registration and removal stay paired
		// because every onPause follows an onResume.
		unregisterReceiver(scriptReceiver);
    	unregisterReceiver(addReceiver);
    	unregisterReceiver(receiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		IntentFilter scriptFilter = new IntentFilter(ProspectGetScriptListener.ACTION_GET_SCRIPT);
        scriptFilter.addCategory(Intent.CATEGORY_DEFAULT);
        
        scriptReceiver = new ProspectGetScriptListener();
        // RECEIVER_NOT_EXPORTED limits these receivers to broadcasts sent from inside this app.
        registerReceiver(scriptReceiver, scriptFilter, RECEIVER_NOT_EXPORTED);	
        
        IntentFilter addFilter = new IntentFilter(AddProspectListener.ACTION_ADD_PROSPECT); 
        addFilter.addCategory(Intent.CATEGORY_DEFAULT); 
        
        addReceiver = new AddProspectListener();
    	registerReceiver(addReceiver, addFilter, RECEIVER_NOT_EXPORTED);
        
		IntentFilter filter = new IntentFilter(ProspectInfoListener.ACTION_PROSPECT_INFO); 
        filter.addCategory(Intent.CATEGORY_DEFAULT); 
        
        receiver = new ProspectInfoListener();
    	registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        
		// Set by the thank-you text or email path in ProspectGetScriptListener just before the
		// messaging app opens. The toast shows on return, and clearing the flag stops it from
		// repeating.
		if(completedContact){
			
			Toast.makeText(aContext, "Contact completed \u2713", Toast.LENGTH_SHORT).show();
	        
			completedContact = false;	
			
		}
		
		// Another screen may have changed the prospect, so its information is requested again. The
		// reply refreshes the list through ProspectInfoListener. For example, after a call report
		// only didContact is true, which gives an "Activity logged" toast.
		if(didContact||didReportOutcome){
			Map<String, String> params = new HashMap<String, String>();
			Campaign selectedCampaign = User.getCampaignByID(User.getUser().campaignID);
			params.put("campaignID", selectedCampaign.campaignID);
			params.put("isAssigned", "true");
			params.put("sourceID", selectedEntity.sourceID);
			
			// The query string and the call name are joined with "|||||" into the single "imsg"
			// extra that AppWebService receives. Every request in this class uses the same form.
			String imsg = StringUtil.buildParameterURL("getConstituentInformation", params);
			
			Intent sint = new Intent(this, AppWebService.class);
			sint.putExtra("imsg", imsg + "|||||getConstituentInformation");
		    startService(sint);
			
		    if(didReportOutcome){
		    	reportBtn.setText(R.string.editOutcome);
		    	Toast.makeText(aContext, "Contact completed \u2713", Toast.LENGTH_SHORT).show();
		    }else{
		    	Toast.makeText(aContext, "Activity logged \u2713", Toast.LENGTH_SHORT).show();
		    }
		    
			// Both flags are cleared so that the next resume does not fetch or toast again.
			didContact = false;	
			didReportOutcome = false;
		}
		
	}
    
    /**
     * Removal happens only through the confirmation dialog; see displayConfirmationDialog.
     */
    public void removeProspect(View view){
        
        String message = "Are you sure you want to remove this prospect?";
        displayConfirmationDialog(message);
        
    }
    
    public void reportOutcomeClicked(View view){
    	// In the new workflow an outcome can be reported only after an activity is logged for the
    	// campaign. Otherwise an alert explains this, and its OK button only closes it.
    	if(usingNewWorkflow){
    		
    		if(Entity.hasActivityForSelectedCampaign()){
	    		Intent reportOutcomeIntent = new Intent(this,ReportOutcomeActivity.class);
	    		startActivity(reportOutcomeIntent);
    		}else{
    			new AlertDialog.Builder(view.getContext())
    				.setTitle(R.string.oops)
    				.setMessage("There are no activities logged for this campaign. Please log an activity before reporting an outcome.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	
                        }
           	        })
    				.show();	
    		}
    		
    	}else{
    		// The old workflow has no separate outcome screen here, so reporting starts by
    		// choosing how the contact was made.
    		ContactTypeDialogFragment dialog = new ContactTypeDialogFragment();
            dialog.show(getFragmentManager(), "contactType");	
    	}
	}
    
    /**
     * Uses the same contact-type dialog as the old report path. In the new workflow that dialog
     * opens LogActivityActivity.
     */
    public void logActivityClicked(View view){


		ContactTypeDialogFragment dialog = new ContactTypeDialogFragment();
		dialog.show(getFragmentManager(), "contactType");
    	
    }
    
    /**
     * Requests the "Phone" script. The reply's "Phone" omsg makes ProspectGetScriptListener show a
     * plain CallScriptDialogFragment.
     */
    public void callScriptClicked(View view){

		Map<String, String> params = new HashMap<String, String>();
		params.put("scriptType", "Phone");
        params.put("campaignID", User.getUser().campaignID.toString());
        params.put("sourceID", selectedEntity.sourceID);
        
        String imsg = StringUtil.buildParameterURL("getScript", params);
		
		Intent sint = new Intent(this, AppWebService.class);
		sint.putExtra("imsg", imsg + "|||||getScript");
	    startService(sint);
	}
    
    /**
     * Handles replies to getConstituentInformation requests. An "error" or "timeout" omsg is shown
     * to the user, and any other value means fresh data is ready in Entity.
     */
    public class ProspectInfoListener extends BroadcastReceiver{
       
        public static final String ACTION_PROSPECT_INFO = "dalnelor.intent.action.PROSPECT_INFO";

		@Override
		public void onReceive(Context context, Intent intent) {
			
			boolean isError = "error".equals(intent.getStringExtra("omsg"));
			boolean isTimeout = "timeout".equals(intent.getStringExtra("omsg"));
			
			if(isError || isTimeout){
				
				if(isError){
					displayError("Oops, looks like this is not working at this time",true);	
				}else if(isTimeout){
					showSessionTimeoutDialogAndLogout();
				}
				
			}else{

				// The prospect is read again from Entity rather than from the intent, then the
				// list and the next-step text are redrawn to match the workflow.
				selectedEntity = Entity.getSelectedProspect();
				adapter.notifyDataSetChanged();
				
				if(usingNewWorkflow){
					nextAction.setText(selectedEntity.nextStep);
				}else{
					nextAction.setText(selectedEntity.nextAction);
				}
				
			}
			
		}
    }
    
    /**
     * Static holders for the scripts. callScript is read by CallScriptDialogFragment, textScript
     * by draftSMS, and the email pair by draftEmail.
     */
    public static void setCallScript(String script){
    	callScript = script;
    }
    
    public static String getCallScript(){
    	return callScript;
    }
    
    public static void setTextScript(String script){
    	textScript = script;
    }
    
    public static String getTextScript(){
    	return textScript;
    }
    
    /**
     * The body and subject are stored together so draftEmail always pairs a subject with its
     * matching body.
     */
    public static void setEmailScript(String script, String subject){
    	emailScript = script;
    	emailScriptSubject = subject;
    }
    
    public static String getEmailScript(){
    	return emailScript;
    }
    
    public static String getEmailScriptSubject(){
    	return emailScriptSubject;
    }
    
    /**
     * Opens a text message to the mobile number only, never the primary phone, with the current
     * textScript prefilled.
     */
    public void draftSMS() {
    	String rec = selectedEntity.phone;
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);         
        sendIntent.setType("vnd.android-dir/mms-sms");
        
        sendIntent.setData(Uri.parse("smsto:" + rec));
        sendIntent.putExtra("address", rec);
        sendIntent.putExtra("sms_body",textScript);
        startActivity(sendIntent);
    }

    /**
     * The script is HTML, so it is turned into styled text for EXTRA_TEXT, with the subject taken
     * from emailScriptSubject.
     */
    public void draftEmail(){
    	String rec = selectedEntity.email;
    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
    	sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{rec});
    	sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailScriptSubject);
    	// This overload needs API 24. The chooser lets the user pick a mail client.
    	sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailScript, Html.FROM_HTML_MODE_LEGACY));
    	sendIntent.setType("text/html");
    	startActivity(Intent.createChooser(sendIntent, "Send mail client :"));
    }

    
    /**
     * Asks how the prospect was contacted, saves the answer in ContactReportActivity.contactType,
     * and opens the next screen.
     */
    public static class ContactTypeDialogFragment extends DialogFragment{
    	
    	/**
    	 * The default three choices are used only in the old workflow. onCreateDialog replaces
    	 * them when usingNewWorkflow is true.
    	 */
    	String[] types = {"Phone", "Text", "Letter/Email"};
    	
    	@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
    		
    		// A "Thank You" choice is added only when the next step mentions a thank-you, in any
    		// case. That gives six choices instead of five.
    		if(usingNewWorkflow){
    			if(selectedEntity.nextStep.toLowerCase().contains("thank you")){
    				types = new String[]{"Email", "Phone", "Letter", "Text", "Other", "Thank You"};
    			}else{
    				types = new String[]{"Email", "Phone", "Letter", "Text", "Other"};
    			}
    			
    		}
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    		builder.setTitle("How did you contact?")
    		.setItems(types, new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int whichChoice) {
    		               
    		        	   ContactReportActivity.contactType = types[whichChoice];
    		               
    		        	   // The workflow is read again from User here rather than from the static
    		        	   // copy. In the old path didContact makes onResume reload the prospect
    		        	   // after the report screen closes.
    		        	   if(User.getUser().usingNewWorkflow){
    		        		   Intent logActivityIntent = new Intent(getActivity(),LogActivityActivity.class);
    		        		   startActivity(logActivityIntent);
    		        	   }else{
	    		        	   Intent reportIntent = new Intent(getActivity(), ContactReportActivity.class);
	    		        	   startActivity(reportIntent);
	    		        	   didContact = true;
    		        	   }
    		           }
    		    });
            return builder.create();
        }
    }
    
    /**
     * Chooses how to thank the prospect. "Other" finishes at once. Any other choice first fetches
     * the "Thank You" script, and ProspectGetScriptListener finishes it using thankYouScriptType.
     */
    public static class ThanksDialogFragment extends DialogFragment{
    	String[] types = {"Email", "Call", "Text", "Other"};
    	@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
    		
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    		builder.setTitle("How do you want to thank?")
    		.setItems(types, new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int which) {
    		        	   // "Other" needs no script, so it is recorded straight away through
    		        	   // completeContact.
    		        	   if("Other".equalsIgnoreCase(types[which])){
    		        		   completeContact("Other");
    		        		   Toast.makeText(aContext, "Contact completed \u2713", Toast.LENGTH_SHORT).show();
    		        		 
    		        	   }else{
    		        		   // Stored statically because the script reply arrives later in
    		        		   // ProspectGetScriptListener, which branches on it: "Call", "Text"
    		        		   // or "Email".
    		        		   thankYouScriptType = types[which];
    		        		   
    		        		   Map<String, String> params = new HashMap<String, String>();
    		        		   params.put("scriptType", "Thank You");
    		        		   params.put("campaignID", User.getUser().campaignID.toString());
    		        		   params.put("sourceID", selectedEntity.sourceID);
    		        		   
    		        		   String imsg = StringUtil.buildParameterURL("getScript", params);
    		   				
    		   					Intent sint = new Intent(getActivity(), AppWebService.class);
    		   					sint.putExtra("imsg", imsg + "|||||getScript");
    		   				    getActivity().startService(sint);
    		        		   
    		        	   }
    		           }
    		    });
            return builder.create();
        }
    }
    
    /**
     * Lists the prospect's numbers from its arguments, opens the contact report screen and then
     * opens the dialer for the chosen number.
     */
    public static class CallProspectDialogFragment extends DialogFragment {
    	
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    
            // The arguments come from showCallDialog. Passing them through a Bundle lets the
            // fragment rebuild itself with the same list.
            final String[] phoneListArr = getArguments().getStringArray("types");
            final String primaryPhone = getArguments().getString("primaryPhone");
            final String phone = getArguments().getString("phone");
            
            final ViewGroup mainlayout;
            LayoutInflater linflater;
            
            linflater = getActivity().getLayoutInflater();
            
            // The inflated layout is used only for its context, which starts the dialer.
            mainlayout = (ViewGroup) linflater.inflate(R.layout.prospect_info_call_prospect, null);
            
            builder.setTitle("Call "+selectedEntity.name)
			.setItems(phoneListArr, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// The last index is always "Cancel", so it does nothing.
					if(which < (phoneListArr.length-1)){
						// Index 0 is the primary phone only when a primary number exists.
						// Otherwise index 0 is the mobile entry. For example, with only a mobile
						// the list is ["Mobile phone (…)", "Cancel"], so choosing 0 fails this
						// test and dials the mobile below.
						if((!"n/a".equalsIgnoreCase(primaryPhone) && !"".equals(primaryPhone)) && which == 0){
							
			        		ContactReportActivity.contactType = "Phone";
		    		        Intent reportIntent = new Intent(getActivity(), ContactReportActivity.class);
		    		        startActivity(reportIntent);
		    		        didContact = true;
		    		        
		    		        // The report screen is started first and the dialer after it, so the
		    		        // dialer sits on top and the report is waiting when the call ends.
		    		        Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + primaryPhone));
		    		        mainlayout.getContext().startActivity(phoneIntent);	
			        		
			        	}else if((!"n/a".equalsIgnoreCase(phone) && !"".equals(phone))){
			        		
			        		// Reached for index 1 when both numbers exist, or for index 0 when
			        		// there is only a mobile.
			        		ContactReportActivity.contactType = "Phone";
		    		        Intent reportIntent = new Intent(getActivity(), ContactReportActivity.class);
		    		        startActivity(reportIntent);
		    		        didContact = true;
		    		        
		    		        Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
		    		        mainlayout.getContext().startActivity(phoneIntent);
			        		
			        	}
					}
					
				}
            	
            });
            
            return builder.create();
        }
    }
    
    /**
     * Shows the call script. With the "isThanks" argument it becomes a list that can dial the
     * prospect and then record the thank-you call; without it, it is a plain message with a
     * Dismiss button.
     */
    public static class CallScriptDialogFragment extends DialogFragment {
    	
    	boolean isThankYou;
    	
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            
            Bundle bundle = getArguments();
            
            // Reset on each create so that a dialog with no arguments always shows the plain
            // script form.
            isThankYou = false;
            
            if(bundle != null){
            	isThankYou = bundle.getBoolean("isThanks");
            }
                    
            if(isThankYou){
                
                // numbers and labels grow in lockstep, so a label's index is also its number's
                // index. Index 0 holds the script text as a label, with a placeholder "0" that
                // never dials.
                final List<String> numbers = new ArrayList<String>();
                List<String> labels = new ArrayList<String>();
                
                // The first entry shows the script itself and does not dial
                labels.add(callScript);
                numbers.add("0");
                
                // These tests use "N/A" with equalsIgnoreCase, so they follow the same presence
                // rule as onCreate.
                if(!"N/A".equalsIgnoreCase(selectedEntity.primaryPhone) && !"".equals(selectedEntity.primaryPhone)){
                	numbers.add(selectedEntity.primaryPhone);
                	labels.add("Call home phone");
                }
                
                if(!"N/A".equalsIgnoreCase(selectedEntity.phone) && !"".equals(selectedEntity.phone)){
                	
                	// Both branches add the same entry. The mobile entry is at index 2 when a home
                	// number comes before it, and at index 1 otherwise.
                	if(!"N/A".equalsIgnoreCase(selectedEntity.primaryPhone) && !"".equals(selectedEntity.primaryPhone)){
                		
                		numbers.add(selectedEntity.phone);
                        labels.add("Call mobile phone");
                	}else{
                		
                		numbers.add(selectedEntity.phone);
                		labels.add("Call mobile phone");
                	}
                }
                
                    builder.setTitle("Call Script")
            		.setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
            		           public void onClick(DialogInterface dialog, int which) {
            		               
            		        	   // Index 0 is the script text and never dials. Any other index
            		        	   // dials the number at the same index in numbers.
            		        	   if(which!=0){
            		        		   Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + numbers.get(which)));
            		        		   getActivity().startActivity(phoneIntent);
            		        		   
            		        		   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            		        		   
            		        		   builder.setIcon(R.drawable.little_b_circle_small);
            		        		   builder.setMessage("Was your call successful?");
            		        		   // Not cancelable, so the user must answer Yes or No before
            		        		   // going on.
            		        		   builder.setCancelable(false);       
            		        		   builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            		        		       @Override
            		        		       public void onClick(DialogInterface dialog, int id) {
            		        		           
            		        		    	   dialog.dismiss();
            		        		    	   
            		        		    	   // Only a successful call is recorded as a thank-you
            		        		    	   // contact. No does nothing more.
            		        		    	   completeContact("Call");
            		        		    	   Toast.makeText(aContext, "Contact completed \u2713", Toast.LENGTH_SHORT).show();
            		        		       }
            		        		   });
            		        		   
            		        		   builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            		        		       @Override
            		        		       public void onClick(DialogInterface dialog, int id) {
            		        		            dialog.dismiss();
            		        		       }
            		        		   });

            		        		   builder.create();
            		        		   builder.show();
            		        		   
            		        	   }
            		           }
            		           
            		    });
            		
            	}else{
                
            		// The plain form shows callScript as a message, or "N/A" when nothing has been
            		// stored yet.
            		builder.setTitle("Call Script");
            		
            		if(callScript != null){
            			builder.setMessage(callScript);
            		}else{
            			builder.setMessage("N/A");
            		}
                    
                    builder
                    
                        .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                               getDialog().cancel();
                            }
                        });
            	}
                    
            return builder.create();
            
        }
    }
    
    /**
     * Asks before removing the prospect. OK sends removeConstituent and closes the screen without
     * waiting for a reply, and Cancel only closes the dialog.
     */
    public void displayConfirmationDialog(String message){
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setIcon(R.drawable.little_b_circle_small);
        builder.setTitle("Notice");
        builder.setMessage(message);
        builder.setCancelable(true);        
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                
                dialog.dismiss();
                
                // A static flag on MyProspectsActivity, set so that screen can tell a removal was
                // requested.
                MyProspectsActivity.isRemoveProspect = true;
                
                Map<String, String> params = new HashMap<String, String>();
    	        params.put("campaignID", User.getUser().campaignID.toString());
    	        params.put("sourceID", selectedEntity.sourceID);
    	        
    	        String imsg = StringUtil.buildParameterURL("removeConstituent", params);
               
                Intent sint = new Intent(ProspectInfoActivity.this, AppWebService.class);
                sint.putExtra("imsg", imsg + "|||||removeConstituent");
                startService(sint);
                
                // Finishes right away. No receiver here handles the removeConstituent reply.
                finish();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                 dialog.dismiss();
            }
        });

        builder.create();
        builder.show();
    }
    
    /**
     * Asks the server to add this prospect to the user's list for the current campaign. The reply
     * goes to AddProspectListener.
     */
    public void addProspect(View view){
    	
    	// Disabled so the request cannot be sent twice while one is pending. Only the OK button of
    	// the success dialog enables it again.
    	addProspectBtn.setEnabled(false);
    	
    	Map<String, String> params = new HashMap<String, String>();
        params.put("campaignID", User.getUser().campaignID.toString());
        // The "constituents" parameter carries this one prospect's source ID.
        params.put("constituents", selectedEntity.sourceID);
        
        String imsg = StringUtil.buildParameterURL("addConstituent", params);
		
		Intent sint = new Intent(this, AppWebService.class);
		sint.putExtra("imsg", imsg + "|||||addConstituent");
	    startService(sint);
    	
    }
    
    /**
     * Handles the addConstituent reply. An "error" or "timeout" omsg is shown to the user, and any
     * other omsg is taken as the added prospect's name.
     */
    public class AddProspectListener extends BroadcastReceiver {

        public static final String ACTION_ADD_PROSPECT = "dalnelor.intent.action.ADD_PROSPECT";
                
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		
    		boolean isError = "error".equals(intent.getStringExtra("omsg"));
			boolean isTimeout = "timeout".equals(intent.getStringExtra("omsg"));
			
			if(isError || isTimeout){
				
				if(isError){
					displayError("Oops, looks like this is not working at this time",true);	
				}else if(isTimeout){
					showSessionTimeoutDialogAndLogout();
				}
				
			}else{
				
				// Flags MyProspectsActivity that a prospect was added.
				MyProspectsActivity.isAddProspect = true;
				
				String prospectName = intent.getStringExtra("omsg");
		        
				// Not cancelable: the user must press OK, which enables the button again and
				// closes this screen.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				
				builder.setIcon(R.drawable.little_b_circle_small);
				builder.setCancelable(false);
				builder.setTitle("Success");
				builder.setMessage(prospectName+" was added to your prospects");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int id) {
				        addProspectBtn.setEnabled(true);
				    	dialog.dismiss();
				        ProspectInfoActivity.this.finish();
				    }
				});
				   
				builder.create();
				builder.show();
				
			}
    		
    	}
    }
    
    /**
     * Shared script request for the text and email frames. The reply's omsg picks the action in
     * ProspectGetScriptListener, "Text" giving draftSMS and "Email" giving draftEmail.
     */
    public void getScript(View view,String scriptType){
    	
		Map<String, String> params = new HashMap<String, String>();
		params.put("scriptType", scriptType);
        params.put("campaignID", User.getUser().campaignID.toString());
        params.put("sourceID", selectedEntity.sourceID);
        
        String imsg = StringUtil.buildParameterURL("getScript", params);
		
		Intent sint = new Intent(this, AppWebService.class);
		sint.putExtra("imsg", imsg + "|||||getScript");
	    startService(sint);
	}
    
    /**
     * Packs the prepared list and both raw numbers into the fragment's arguments. The fragment
     * needs the raw numbers to work out which index dials which phone.
     */
    public void showCallDialog(String[] phoneListArr, String primaryPhone, String phone){
    	
    	DialogFragment dialog = new CallProspectDialogFragment();
    	Bundle args = new Bundle();
    	args.putStringArray("types", phoneListArr);
    	args.putString("primaryPhone", primaryPhone);
    	args.putString("phone", phone);
    	dialog.setArguments(args);
    	dialog.show(getFragmentManager(), "callProspect");
    }
    
    /**
     * Starts the thank-you flow; see ThanksDialogFragment.
     */
    public void sendThanks(View view){
    	
    	DialogFragment dialog = new ThanksDialogFragment();
         dialog.show(getFragmentManager(), "thanks");
    }
    
    /**
     * Records a thank-you contact made by the given method ("Call", "Text", "Email" or "Other"),
     * then updates the screen right away. It is static and uses aContext, so onCreate must have
     * run first.
     */
    public static void completeContact(String methodUsed){

		Map<String, String> params = new HashMap<String, String>();
		params.put("campaignID", User.getUser().campaignID.toString());
		params.put("sourceID", selectedEntity.sourceID);
		params.put("contactType", methodUsed);
		
		// The campaign's keyFieldCode is sent under the name "keySetCode".
		params.put("keySetCode", User.getCampaignByID(User.getUser().campaignID).keyFieldCode);
		
		String imsg = StringUtil.buildParameterURL("submitThankYou", params);

		Intent sint = new Intent(aContext, AppWebService.class);
		sint.putExtra("imsg", imsg + "|||||submitThankYou");
		aContext.startService(sint);
   	
    	// Runs at once, without waiting for the server, so it shows the next-step values that
    	// selectedEntity holds at this moment.
    	updateAfterComplete();
	}
    
    /**
     * Redraws the next-step text for the current workflow and shows the title line again, which
     * onCreate hides for a prospect due a thank-you.
     */
    public static void updateAfterComplete(){
    	if(usingNewWorkflow){
			nextAction.setText(selectedEntity.nextStep);
		}else{
			nextAction.setText(selectedEntity.nextAction);
		}
    	
    	prospectTitle.setVisibility(View.VISIBLE);
    }
    
    /**
     * Handles getScript replies. It also completes thank-you contacts by text or email as soon as
     * the draft opens, without waiting for the message to be sent.
     */
    public class ProspectGetScriptListener extends BroadcastReceiver{
        
        public static final String ACTION_GET_SCRIPT = "dalnelor.intent.action.GET_SCRIPT";
        
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// The reply's omsg is checked before thankYouScriptType, so an "error", "timeout",
			// "Phone", "Text" or "Email" reply never reaches the thank-you branches.
			// thankYouScriptType is not cleared here, so it keeps the last choice made in
			// ThanksDialogFragment.
			String scriptType = intent.getStringExtra("omsg");
        	
        	// Error and timeout are shown the same way as in the other receivers.
        	if("error".equals(scriptType)){
        		displayError("Oops, looks like this is not working at this time",true);
        	}else if("timeout".equals(scriptType)){
        		showSessionTimeoutDialogAndLogout();
        	}else if("Phone".equalsIgnoreCase(scriptType)){
        		
        		DialogFragment dialog = new CallScriptDialogFragment();
                 dialog.show(getFragmentManager(), "callScript");
        	}else if("Text".equalsIgnoreCase(scriptType)){
        		
        		draftSMS();
        		
        	}else if("Email".equalsIgnoreCase(scriptType)){
        		
        		draftEmail();
        		
        	}else if("Call".equalsIgnoreCase(thankYouScriptType)){
        		
        		// A thank-you call uses the list form of CallScriptDialogFragment, which records
        		// the contact only after the user confirms the call.
        		Bundle bundle = new Bundle();
        		bundle.putBoolean("isThanks",true);
        		
        		DialogFragment dialog = new CallScriptDialogFragment();
        		dialog.setArguments(bundle);
                 dialog.show(getFragmentManager(), "callScript");
        	}else if("Text".equalsIgnoreCase(thankYouScriptType)){
        		
        		// A thank-you text is recorded as soon as the draft opens. completedContact makes
        		// onResume show the confirmation when the user comes back.
        		draftSMS();
        		completeContact("Text");
        		completedContact = true;
        		
        	}else if("Email".equalsIgnoreCase(thankYouScriptType)){
        		
        		draftEmail();
        		completeContact("Email");
        		completedContact = true;
        		
        	}
			
		}
    }

	/**
	 * Finishes with the same reverse slide as the on-screen back button.
	 */
	@Override
	public void onBackPressed() {

		this.finish();
		overridePendingTransition(R.animator.slide_in_left,R.animator.slide_out_right);
	}
    
}
