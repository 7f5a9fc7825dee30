/*
 * Feeds a list view with the current user's assigned prospects, which it reads from the shared
 * list returned by Entity.getMyProspects(). When that list is empty it shows a single placeholder
 * row instead. getView binds each row through a cached ViewHolder. For users not on the new
 * workflow, it also turns the call, text and email buttons on or off based on the prospect's
 * contact details. Tapping an enabled button hands off to draftSMS, draftEmail or showCallDialog,
 * and all three launch through the activity given to the constructor; the call path goes through
 * CallProspectDialogFragment so the user can pick which number to dial.
 */
package dalnelor.classagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MyProspectsAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater layoutInflater;
    /**
     * Tint for enabled contact buttons. It is built once from LoginActivity.secondaryColor when
     * the adapter is created, so a later change to that color does not reach this adapter's rows.
     */
    private PorterDuffColorFilter buttonFilter = new PorterDuffColorFilter(LoginActivity.secondaryColor, PorterDuff.Mode.SRC_ATOP);
    /**
     * Fixed grey tint that marks a contact button as disabled; each disabled button also gets a
     * click listener that does nothing.
     */
    private PorterDuffColorFilter defaultFilter = new PorterDuffColorFilter(Color.parseColor("#d3d3d3"), PorterDuff.Mode.SRC_ATOP);

    public MyProspectsAdapter(Activity act){
        super();
        activity = act;
        // The inflater is looked up once and reused for every row inflated in getView.
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount(){
        // Reports one row when there are no prospects so that getView can draw the "no assigned
        // prospects" placeholder; for example 0 prospects gives 1 row, and 4 prospects give 4
        // rows.
        int size = Entity.getMyProspects().size();
        return size == 0 ? 1 : size;
    }

    @Override
    public Object getItem(int position) {
        // Positions index directly into the same shared prospect list that getCount and getView
        // read.
        return Entity.getMyProspects().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches a row's child views on the row's tag so recycled rows skip the findViewById lookups;
     * position records the row the view was first built for and is not updated when the view is
     * reused.
     */
    static class ViewHolder{
        TextView top;
        TextView mid;
        TextView bottom;
        TextView constituentResult;
        LinearLayout buttonLayout;
        ImageButton callBtn;
        ImageButton textBtn;
        ImageButton emailBtn;
        TextView eventResult;
        int position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The new Entity only keeps the variable assigned; its fields are read only when the list
        // is non-empty, and in that case it has already been replaced by the prospect at this
        // position.
        Entity entity = new Entity();

        if(Entity.getMyProspects().size() > 0)
            entity = Entity.getMyProspects().get(position);

        // Rows are recycled: a view is inflated and its holder attached only on first use, and
        // otherwise the holder comes from the tag. Every branch below must therefore set text,
        // visibility and listeners explicitly, or a recycled row keeps the previous prospect's
        // state.
        if(convertView == null){
            convertView = layoutInflater.inflate(R.layout.my_prospects_cell, null);
            holder = new ViewHolder();
            holder.top = (TextView) convertView.findViewById(R.id.prospectName);
            holder.mid = (TextView) convertView.findViewById(R.id.prospectNextAction);
            holder.bottom = (TextView) convertView.findViewById(R.id.prospectLastContact);
            holder.constituentResult = (TextView) convertView.findViewById(R.id.constituentResult);
            holder.buttonLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout);
            holder.callBtn = (ImageButton) convertView.findViewById(R.id.prospectCallBtn);
            holder.textBtn = (ImageButton) convertView.findViewById(R.id.prospectTextBtn);
            holder.emailBtn = (ImageButton) convertView.findViewById(R.id.prospectEmailBtn);
            holder.eventResult = (TextView) convertView.findViewById(R.id.eventResult);
            holder.position = position;
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        if(Entity.getMyProspects().size() > 0) {

            holder.top.setText(entity.name);

            // The old workflow shows the next action and hides the donation status line; the new
            // workflow shows the next step and the constituent result instead.
            if(!User.getUser().usingNewWorkflow) {
                String nextActionString = "Next Action: ".concat(entity.nextAction);
                holder.mid.setText(nextActionString);
                // INVISIBLE keeps this line's space in the cell, while the event line below uses
                // GONE and collapses when there is no event result.
                holder.constituentResult.setVisibility(View.INVISIBLE);
            } else{
                String nextStepString = "What's Next: ".concat(entity.nextStep);
                holder.mid.setText(nextStepString);

                String donationStatus = "Donation Status: ".concat(entity.constituentResult);
                holder.constituentResult.setText(donationStatus);
                holder.constituentResult.setVisibility(View.VISIBLE);
            }

            String last = "Last Contact: ".concat(entity.lastContactDate);
            holder.bottom.setText(last);

            if(!StringUtil.isEmpty(entity.eventResultString)) {
                holder.eventResult.setVisibility(View.VISIBLE);
                String eventString = "Event Status: ".concat(entity.eventResultString);
                holder.eventResult.setText(eventString);
            }
            else
            {
                holder.eventResult.setVisibility(View.GONE);
            }

            // The contact buttons are only shown in the old workflow
            if(!User.getUser().usingNewWorkflow) {
                // 0, 2 or no result code = OK to contact
                if ("0".equals(entity.contactResultCode) || "2".equals(entity.contactResultCode) || entity.contactResultCode == null) {
                    // Call is enabled when either the mobile or the primary number is non-empty
                    // and not "n/a". Because && binds tighter than ||, each number is tested as
                    // its own pair; for example, phone "n/a" with primaryPhone "5551234" still
                    // enables the button.
                    if (!"".equals(entity.phone) && !"n/a".equalsIgnoreCase(entity.phone) || !"".equals(entity.primaryPhone) && !"n/a".equalsIgnoreCase(entity.primaryPhone)) {
                        holder.callBtn.setBackgroundResource(android.R.drawable.btn_default);
                        // mutate() gives this button its own copy of the background state, so the
                        // tint does not spread to other views that share the same system drawable.
                        holder.callBtn.getBackground().mutate().setColorFilter(buttonFilter);
                        holder.callBtn.getBackground().invalidateSelf();
                        holder.callBtn.setImageResource(R.drawable.phone_white);
                        holder.callBtn.invalidate();

                        // The anonymous listener needs a final reference; it captures the prospect
                        // bound now, and rebinding a recycled row replaces the listener.
                        final Entity ef = entity;

                        holder.callBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                String primaryPhone = ef.primaryPhone;
                                String phone = ef.phone;

                                // Builds the dialog entries in a fixed order: primary number, then
                                // mobile number, each only if usable, always followed by Cancel.
                                // CallProspectDialogFragment relies on this order to map a tapped
                                // index to a number.
                                List<String> phones = new ArrayList<String>();

                                if("".equalsIgnoreCase(primaryPhone) || "n/a".equalsIgnoreCase(primaryPhone)){}
                                else{phones.add("Primary phone (" + primaryPhone + ")");}
                                if("".equalsIgnoreCase(phone) || "n/a".equalsIgnoreCase(phone)){}
                                else{phones.add("Mobile phone (" + phone + ")");}

                                phones.add("Cancel");

                                String[] phoneList = phones.toArray(new String[phones.size()]);

                                showCallDialog(phoneList, primaryPhone, phone, ef.name);
                            }
                        });
                    } else {
                        holder.callBtn.setBackgroundResource(android.R.drawable.btn_default);
                        holder.callBtn.getBackground().mutate().setColorFilter(defaultFilter);
                        holder.callBtn.getBackground().invalidateSelf();
                        holder.callBtn.setImageResource(R.drawable.phone);
                        holder.callBtn.invalidate();
                        // A listener that does nothing replaces any listener left over from a
                        // recycled row, so tapping a disabled button has no effect.
                        holder.callBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                    }
                    // Texting uses only the mobile number, so this button is disabled when that
                    // number is empty or "n/a", even if a primary number exists.
                    if("".equals(entity.phone) || "n/a".equalsIgnoreCase(entity.phone))
                    {
                        holder.textBtn.setBackgroundResource(android.R.drawable.btn_default);
                        holder.textBtn.getBackground().mutate().setColorFilter(defaultFilter);
                        holder.textBtn.getBackground().invalidateSelf();
                        holder.textBtn.setImageResource(R.drawable.text);
                        holder.textBtn.invalidate();
                        holder.textBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                    }
                    else
                    {
                        holder.textBtn.setBackgroundResource(android.R.drawable.btn_default);
                        holder.textBtn.getBackground().mutate().setColorFilter(buttonFilter);
                        holder.textBtn.getBackground().invalidateSelf();
                        holder.textBtn.setImageResource(R.drawable.text_white);
                        holder.textBtn.invalidate();

                        final Entity ef = entity;

                        holder.textBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The message body comes from ProspectInfoActivity's text script
                                // and is read when the button is tapped, not when the row is
                                // bound.
                                draftSMS(ef.phone, ProspectInfoActivity.getTextScript());
                            }
                        });
                    }
                    // Email is enabled only for a non-empty address other than "n/a"; the script
                    // body and subject are fetched when the button is tapped.
                    if("".equals(entity.email) || "n/a".equalsIgnoreCase(entity.email))
                    {
                        holder.emailBtn.setBackgroundResource(android.R.drawable.btn_default);
                        holder.emailBtn.getBackground().mutate().setColorFilter(defaultFilter);
                        holder.emailBtn.getBackground().invalidateSelf();
                        holder.emailBtn.setImageResource(R.drawable.email_2);
                        holder.emailBtn.invalidate();

                        holder.emailBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                    }
                    else
                    {
                        holder.emailBtn.setBackgroundResource(android.R.drawable.btn_default);
                        holder.emailBtn.getBackground().mutate().setColorFilter(buttonFilter);
                        holder.emailBtn.getBackground().invalidateSelf();
                        holder.emailBtn.setImageResource(R.drawable.email_2_white);
                        holder.emailBtn.invalidate();

                        final Entity ef = entity;

                        holder.emailBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                draftEmail(ef.email, ProspectInfoActivity.getEmailScript(), ProspectInfoActivity.getEmailScriptSubject());
                            }
                        });
                    }

                    // Visibility is set back to VISIBLE here because a recycled row may have had
                    // its buttons hidden by the branch below.
                    holder.callBtn.setVisibility(View.VISIBLE);
                    holder.textBtn.setVisibility(View.VISIBLE);
                    holder.emailBtn.setVisibility(View.VISIBLE);

                } else {
                    // Any other contact result code, for example "1", hides all three buttons for
                    // this prospect.
                    holder.callBtn.setVisibility(View.GONE);
                    holder.textBtn.setVisibility(View.GONE);
                    holder.emailBtn.setVisibility(View.GONE);
                }
            }
            else {
                // In the new workflow the whole button row is hidden, not each button separately.
                holder.buttonLayout.setVisibility(View.GONE);
            }
        }
        else{
            // Placeholder row for an empty list: the text is cleared and every optional element is
            // hidden, with INVISIBLE keeping the row's layout height.
            holder.top.setText("You have no assigned prospects");
            holder.mid.setText("");
            holder.bottom.setText("");
            holder.callBtn.setVisibility(View.INVISIBLE);
            holder.textBtn.setVisibility(View.INVISIBLE);
            holder.emailBtn.setVisibility(View.INVISIBLE);
            holder.constituentResult.setVisibility(View.INVISIBLE);
            holder.eventResult.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Create a proposal to text the given number.
     * @param phone
     *      - The phone number to text to
     * @param body
     *      - The body text we want to start with
     */
    public void draftSMS(String phone, String body) {
        // ACTION_VIEW with an smsto: URI opens a messaging app for the number; the address and
        // sms_body extras carry the recipient and the prefilled text.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setType("vnd.android-dir/mms-sms");
        sendIntent.setData(Uri.parse("smsto:" +  phone));
        sendIntent.putExtra("address", phone);
        sendIntent.putExtra("sms_body",  body);
        activity.startActivity(sendIntent);
    }

    /**
     * Propose an email
     * @param address
     *      - The email address to send to
     * @param body
     *      - The body text we want to start with
     * @param subject
     *      - The subject of the email
     */
    public void draftEmail(String address, String body, String subject){
        // EXTRA_EMAIL expects a string array, so the single address is wrapped; the chooser lets
        // the user pick which mail app handles the ACTION_SEND.
        Intent sendMail = new Intent(Intent.ACTION_SEND);
        sendMail.putExtra(Intent.EXTRA_EMAIL, new String [] {address});
        sendMail.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The HTML script becomes styled text for the mail body.
        sendMail.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
        sendMail.setType("text/html");
        activity.startActivity(Intent.createChooser(sendMail, "Send mail client :"));
    }

    /**
     * Packs the display list and both raw numbers into the fragment's arguments, which
     * onCreateDialog reads back under the same keys; the framework keeps fragment arguments if the
     * dialog is recreated.
     */
    public void showCallDialog(String[] contactDisplay, String primary, String mobile, String name){
        DialogFragment newFragment = new CallProspectDialogFragment();
        Bundle args = new Bundle();
        args.putStringArray("types", contactDisplay);
        args.putString("primaryPhone", primary);
        args.putString("phone", mobile);
        args.putString("name", name);
        newFragment.setArguments(args);
        newFragment.show(activity.getFragmentManager(), "callProspect");
    }

    /**
     * The fragment is public and static so the framework can recreate it from its arguments
     * without needing an adapter instance.
     */
    public static class CallProspectDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final String[] phoneListArr = getArguments().getStringArray("types");
            final String primaryPhone = getArguments().getString("primaryPhone");
            final String phone = getArguments().getString("phone");
            final String name = getArguments().getString("name");
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // The inflated layout is used only for its context when starting the dialer; it is
            // never set as the dialog's content.
            final ViewGroup callView = (ViewGroup)inflater.inflate(R.layout.prospect_info_call_prospect, null);
            builder.setTitle("Call " + name)
                    .setItems(phoneListArr, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichItem) {
                            // The last entry is always Cancel, so any index below it is a phone
                            // choice. With both numbers the items are primary, mobile, Cancel:
                            // index 0 dials the primary number and index 1 falls into the mobile
                            // branch. With only a mobile number, index 0 reaches the mobile branch
                            // because the primary-empty test is true.
                            if(whichItem < phoneListArr.length - 1) { // minus 1 because of the cancel button
                                if ("n/a".equalsIgnoreCase(primaryPhone) || "".equals(primaryPhone) || whichItem != 0) { // if not primary phone
                                    if ("n/a".equalsIgnoreCase(phone) || "".equals(phone)) {
                                        // no mobile number to call
                                    } else if (whichItem == 0 || whichItem == 1) { // Prospect has a mobile number, so regardless of what they checked call the mobile
                                        // Records the contact type as Phone before dialing;
                                        // ACTION_DIAL only opens the dialer with the number filled
                                        // in, so the user still places the call.
                                        ContactReportActivity.contactType = "Phone";
                                        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                                        callView.getContext().startActivity(callIntent);
                                    }
                                } else if (whichItem == 0){ // if prospect has primary phone number
                                    // This branch is reached only with index 0 and a usable
                                    // primary number, which matches the primary entry that getView
                                    // puts first.
                                    ContactReportActivity.contactType = "Phone";
                                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + primaryPhone));
                                    callView.getContext().startActivity(callIntent);
                                }
                            }
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
