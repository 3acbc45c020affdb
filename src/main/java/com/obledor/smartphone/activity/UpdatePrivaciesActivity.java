/*
 * Fetches privacy contact entries from the server on a worker thread and shows them grouped under
 * self, household and family headers. reload fetches and parses into the shared contacts field,
 * and refreshView builds the sectioned list from it. Tapping a row stores that contact on the
 * application object before opening the privacy edit screen. When that screen reports
 * RESULT_CODE_NEED_REFRESH, the list is only rebuilt from the contacts already held, with no new
 * fetch or parse.
 */
package com.obledor.smartphone.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obledor.smartphone.MainApp;
import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.PrivacyContact;
import com.obledor.smartphone.PrivacyContactsForUpdate;
import com.obledor.smartphone.R;
import com.obledor.smartphone.Utility;
import com.obledor.smartphone.XML.UpdatePrivacyParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class UpdatePrivaciesActivity extends BaseActivity {
    
    ListView mItemsListView;
    NavigationBar nb;
    /**
     * Set by the worker thread in reload before refreshView is posted; it is null after an
     * unparsable reply, and in that case refreshView is not posted.
     */
    PrivacyContactsForUpdate contacts;
    SeparatedListAdapter adapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must precede setContentView, because window features cannot be requested once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.update_privacies_main);
        
        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.update_privacies_main);
        nb = new NavigationBar(this);        
        
        nb.setBarTitle(getResources().getString(R.string.my_privacy));
        nb.setRightBarButton(getResources().getString(R.string.home_action));
        
        NavigationBar.NavigationBarListener nbListener = new NavigationBar.NavigationBarListener() {

            @Override
            public void OnNavigationButtonClick(int index) {
                if(index == NavigationBar.NAVIGATION_BUTTON_RIGHT)
                    onHome();
                
            }
        };
        
        nb.setNavigationBarListener(nbListener);
        
        mainLayout.addView(nb,0);   
        
        mItemsListView = (ListView)findViewById(R.id.update_privacies_list);
        reload();
    }

    /**
     * Shows a modal progress dialog, then runs the server call on a new thread. Each outcome
     * dismisses the dialog first unless the activity is already destroyed. Only refreshView goes
     * back to the UI thread.
     */
    private void reload() {

        final ProgressDialog pDialog = ProgressDialog.show(this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait));
        
        Thread t = new Thread(new Runnable() {
            
            @Override
            public void run() {
                   String response = MessagingController.getInstance(getApplication()).getPrivacyForUpdate();
                   
                // isDestroyed exists from API 17; older devices skip this check and go on to
                // dismiss the dialog.
                if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())
                    return;
                
                pDialog.dismiss();
                
                   // substring(12) strips exactly the 12-character "success;xml=" prefix before
                   // decoding. Failure replies are matched in the order below, and the first
                   // marker found wins: a reply holding both "no connection" and "session expired"
                   // shows only the connection message.
                   if(response.startsWith("success;xml="))
                   {
                       String xml = Utility.decodeBasicXML(response.substring(12));
                       UpdatePrivacyParser parser = new UpdatePrivacyParser(xml);
                       // Parsed off the UI thread, and the list is rebuilt only inside
                       // runOnUiThread; a reply that cannot be parsed gives null.
                       contacts = parser.parse(getResources());
                       
                       if(contacts == null)
                           longToast(R.string.general_error);
                       else
                           runOnUiThread(new Runnable() {
                            public void run() {
                                refreshView();                                 
                            }
                        });
                   }
                   else if(response.indexOf("NoPermission") >= 0)
                       longToast(R.string.privacy_no_permission);
                   else if(response.indexOf("no connection") >= 0)
                       longToast(R.string.no_connection);
                   else if(response.indexOf("session expired") >= 0)
                       sessionExpired();
                   else
                       longToast(R.string.general_error);
            }
        });
        t.start();       
    }

    /**
     * Sections with no entries are left out, so their headers do not appear; one self entry and
     * two family entries give five rows, two headers and three contacts.
     */
    private void refreshView() {
        final boolean isRtl = Utility.isRtl(this);
        adapter = new SeparatedListAdapter(this,isRtl);
        
        if(contacts.getMySelf().size() > 0)
            adapter.addSection(getResources().getString(R.string.myself), new ContactsAdapter(this,contacts.getMySelf(),isRtl));
        if(contacts.getMyHouseholds().size() > 0)
            adapter.addSection(getResources().getString(R.string.household), new ContactsAdapter(this,contacts.getMyHouseholds(),isRtl));
        if(contacts.getMyFamily().size() > 0)
            adapter.addSection(getResources().getString(R.string.family), new ContactsAdapter(this,contacts.getMyFamily(),isRtl));
         
        mItemsListView.setAdapter(adapter);
    }
    
    protected void onCancel() {
        finish();   
    }
    
    /**
     * The chosen contact travels through the application object, not the intent, so it is stored
     * before the edit activity starts.
     */
    public void selected(PrivacyContact contact) {
        ((MainApp)getApplication()).setCurrentPrivacyContact(contact);
        startActivityForResult(UpdatePrivacyViewActivity.actionUpdate(this),0);        
    }
    
    /**
     * Rebuilds from the contacts field already held; other result codes leave the list as it is.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        if(resultCode == UpdatePrivacyViewActivity.RESULT_CODE_NEED_REFRESH)
        {
            refreshView();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    
    /**
     * Inflates a new row on every getView call and ignores convertView. A row shows the full name
     * and organisation name, and its click passes the contact to selected.
     */
    public class ContactsAdapter extends ArrayAdapter<PrivacyContact> {

        public ArrayList<PrivacyContact> contacts;
        private UpdatePrivaciesActivity ctx;
        boolean isRtl;
        public ContactsAdapter(UpdatePrivaciesActivity context, ArrayList<PrivacyContact> conts,boolean isRtl_) {
            super(context, R.layout.update_privacies_item_details, conts);
            ctx = context;
            contacts = conts;
            isRtl = isRtl_;
        }

         @Override
         public View getView(int position, View convertView, ViewGroup parent) {             
             LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             View row =  inflater.inflate(R.layout.update_privacies_item_details, null);
 
             PrivacyContact contact = contacts.get(position);
             
             // A null entry still returns an inflated row, left with layout defaults and no click
             // handler.
             if (contact != null) {

                 String name = contact.getFullName();                
                 TextView nameView = (TextView) row.findViewById(R.id.full_name);
                 if (nameView != null) {
                     nameView.setText(name);
                 }
                 
                 TextView orgView = (TextView) row.findViewById(R.id.org_name);
                 
                if(orgView != null){
                    orgView.setText(contact.getOrgName());
                }
               
                row.setOnClickListener(new OnItemClickListener(contact));
             }
             return row;
         }
         
         private class OnItemClickListener  implements View.OnClickListener {         
             private PrivacyContact contact;
             
             OnItemClickListener(PrivacyContact c){
                 contact = c;
             }
             
             @Override
             public void onClick(View arg0) {
                 ctx.selected(contact);
                 
             }        
         }
     }
    
    /**
     * Flattens the section adapters into one position range, where each section adds a header row
     * followed by its own rows, in addSection order. getCount, getItem, getItemViewType and
     * getView all walk sections the same way, subtracting each section's size (rows + 1) until the
     * position falls inside one.
     */
    public class SeparatedListAdapter extends BaseAdapter {
        public final Map<String,Adapter> sections = new LinkedHashMap<String,Adapter>();
        public final ArrayList<String> headers = new ArrayList<String>();
        public final static int TYPE_SECTION_HEADER = 0;
        private boolean isRtl = false;
        
        public SeparatedListAdapter(Context context,boolean isRtl_) {
            isRtl = isRtl_;
        }
 
        /**
         * headers and the keys of sections stay aligned only while every title is distinct; a
         * repeated title swaps the map's adapter but adds a second header entry.
         */
        public void addSection(String section, Adapter adapter) {
            headers.add(section);
            sections.put(section, adapter);
        }
 
        /**
         * For sections of sizes 1 and 2: position 0 returns the first title, 1 returns the first
         * section's item 0, and 2 returns the second title. Positions 3 and 4 return that
         * section's items 0 and 1, and 5 or above returns null.
         */
        public Object getItem(int position) {
            for(Object section : this.sections.keySet()) {
                Adapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;
                
                // check if position inside this section 
                if(position == 0) return section;
                if(position < size) return adapter.getItem(position - 1);
 
                // otherwise jump into next section
                position -= size;
            }
            return null;   
            }
 
        /**
         * With sections of sizes 1 and 2 this returns 2 + 3 = 5.
         */
        public int getCount() {
            // total together all sections, plus one for each section header
            int total = 0;
            for(Adapter adapter : this.sections.values())
                total += adapter.getCount() + 1;
            return total;
        }
 
        @Override
        public int getViewTypeCount() {
            // assume that headers count as one, then total all sections
            int total = 1;
            for(Adapter adapter : this.sections.values())
                total += adapter.getViewTypeCount();
            return total;
        }
 
        /**
         * Type 0 is reserved for headers, and a section's rows start after the types of all
         * earlier sections; the second of two single-type sections uses type 2. -1 marks a
         * position past the end.
         */
        @Override
        public int getItemViewType(int position) {
            int type = 1;
            for(Object section : this.sections.keySet()) {
                Adapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;
 
                if(position == 0) return TYPE_SECTION_HEADER;
                if(position < size) return type + adapter.getItemViewType(position - 1);
 
                // otherwise jump into next section
                position -= size;
                type += adapter.getViewTypeCount();
            }
            return -1;
        }
        
        public boolean areAllItemsSelectable() {
            return false;
        }
        
        /**
         * Headers are reported disabled, so the list does not select or click them.
         */
        @Override
        public boolean isEnabled(int position) {
            return (getItemViewType(position) != TYPE_SECTION_HEADER);
        }
 
        /**
         * sectionnum follows the loop so that headers.get(sectionnum) reads the title of the
         * section being walked. Header rows use the update_contacts_item_header layout and are
         * inflated anew each time.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int sectionnum = 0;
            for(Object section : this.sections.keySet()) {
                Adapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;
                
                if(position == 0) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View row =  inflater.inflate(R.layout.update_contacts_item_header, null);                    
                        String headerText = headers.get(sectionnum);
                        if(headerText!=null){
                            TextView headerView = (TextView)row.findViewById(R.id.update_contacts_item_title);
                            if(headerView != null){
                                headerView.setText(headerText);
                            }
                       }
                       return row;
                }               
                
                // otherwise jump into next section
                if(position < size) return adapter.getView(position - 1, convertView, parent);
                sectionnum++;
                position -= size;
            }
            return null;
        }
 
        /**
         * The row id is the flat position, header positions included.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
 
    }
    
}
