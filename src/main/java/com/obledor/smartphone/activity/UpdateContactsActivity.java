/*
 * Fetches from the server, on a worker thread, the contacts the signed-in user may edit, parses
 * the reply and lists them in up to three titled groups: self, household and family. reload starts
 * the fetch, and refreshView turns the shared contacts field into a sectioned adapter. A tap on a
 * row goes through selected to the edit screen. When that screen returns RESULT_CODE_NEED_REFRESH
 * with new XML, onActivityResult reparses it into contacts and rebuilds the list without another
 * network call.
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

import com.obledor.smartphone.Contact;
import com.obledor.smartphone.ContactsForUpdate;
import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.R;
import com.obledor.smartphone.Utility;
import com.obledor.smartphone.XML.UpdateContactsParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateContactsActivity extends BaseActivity {
    
    ListView mItemsListView;
    NavigationBar nb;
    /**
     * Result of the latest fetch or edit; refreshView reads it, so it must be set before
     * refreshView runs.
     */
    ContactsForUpdate contacts;
    SeparatedListAdapter adapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Has to come before setContentView; the NavigationBar added below takes the place of the
        // title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.update_contacts_main);
        
        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.update_contacts_main);
        nb = new NavigationBar(this);        
        
        nb.setBarTitle(getResources().getString(R.string.my_details));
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
        
        mItemsListView = (ListView)findViewById(R.id.update_contacts_list);
        reload();
    }

    /**
     * Shows a progress dialog, then makes the server call on a new thread so the UI thread stays
     * free; only refreshView is posted back to the UI thread.
     */
    private void reload() {

        final ProgressDialog pDialog = ProgressDialog.show(this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait));
        
        Thread t = new Thread(new Runnable() {
            
            @Override
            public void run() {
                   String response = MessagingController.getInstance(getApplication()).getContactsForUpdate();
                   
                   // isDestroyed exists from API 17, so on those versions the thread stops here if
                   // the activity died during the request; older devices skip the check and carry
                   // on.
                   if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())
                    return;
                
                   pDialog.dismiss();
                   
                   // 12 is the length of the "success;xml=" prefix, so substring(12) leaves only
                   // the encoded XML. Other replies are checked for the error markers below in
                   // order, and the first match wins; a reply matching none shows the general
                   // error.
                   if(response.startsWith("success;xml="))
                   {
                       String xml = Utility.decodeBasicXML(response.substring(12));
                       UpdateContactsParser parser = new UpdateContactsParser(xml);
                       contacts = parser.parse(getResources());
                       
                       runOnUiThread(new Runnable() {
                        public void run() {
                            refreshView();                                 
                        }
                    });
                   }
                   else if(response.indexOf("NoPermission") >= 0)
                       longToast(R.string.update_no_permission);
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
     * Builds a new adapter on every call. Groups with zero contacts are not added, so no header
     * appears without rows; one self entry and empty household and family lists give two rows, a
     * header and the contact.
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
    public void selected(Contact contact) {
        startActivityForResult(UpdateContactViewActivity.actionUpdate(this,contact),0);
        
    }
    
    /**
     * Any other result code leaves the list as it is. The resultXml extra is parsed directly,
     * without the decodeBasicXML step used on the server reply, and it replaces contacts before
     * the rebuild.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        if(resultCode == UpdateContactViewActivity.RESULT_CODE_NEED_REFRESH)
        {
            String resultXml = data.getStringExtra("resultXml");
            UpdateContactsParser parser = new UpdateContactsParser(resultXml);
            contacts = parser.parse(getResources());
            
            refreshView();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    
    /**
     * Row adapter for one group; getView inflates a new row on every call instead of reusing
     * convertView.
     */
    public class ContactsAdapter extends ArrayAdapter<Contact> {

        public List<Contact> contacts;
        private UpdateContactsActivity ctx;
        boolean isRtl;
        public ContactsAdapter(UpdateContactsActivity context, List<Contact> conts,boolean isRtl_) {
            super(context, R.layout.update_contacts_item_details, conts);
            ctx = context;
            contacts = conts;
            isRtl = isRtl_;
        }

         @Override
         public View getView(int position, View convertView, ViewGroup parent) {
             LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             View row =  inflater.inflate(R.layout.update_contacts_item_details, null);
 
             Contact contact = contacts.get(position);
             
             // A null entry still returns an inflated row, left with layout defaults and no click
             // listener.
             if (contact != null) {

                 String name = contact.getFullName();                
                 TextView nameView = (TextView) row.findViewById(R.id.full_name);
                 if (nameView != null) {
                     nameView.setText(name);
                 }
                 
                 TextView orgsView = (TextView) row.findViewById(R.id.update_contact_orgs);
                 
                 // Organisation names are joined with a newline only between entries: ["A", "B"]
                 // gives "A\nB", and an empty list gives an empty text.
                 ArrayList<String> orgs = contact.getOrgs();
                 StringBuilder orgsStr = new StringBuilder();
                 for (String org : orgs) {
                     if(orgsStr.length()>0)
                         orgsStr.append("\n");
                         
                     orgsStr.append(org);
                 }
                     
                orgsView.setText(orgsStr.toString());
               
                // The whole row is the click target and passes this row's contact to selected.
                row.setOnClickListener(new OnItemClickListener(contact));
             }
             return row;
         }
         
         private class OnItemClickListener  implements View.OnClickListener {         
             private Contact contact;
             
             OnItemClickListener(Contact c){
                 contact = c;
             }
             
             @Override
             public void onClick(View arg0) {
                 ctx.selected(contact);
                 
             }        
         }
     }
    
    
    
    /**
     * Merges several adapters into one flat position range: each section takes one header position
     * followed by its adapter's rows, in the order addSection was called. With sections of 2 and 3
     * rows, positions 0 and 3 are headers, 1–2 map to the first adapter's 0–1, and 4–6 map to the
     * second's 0–2.
     */
    public class SeparatedListAdapter extends BaseAdapter {
        /**
         * LinkedHashMap keeps sections in insertion order, which every position walk below depends
         * on.
         */
        public final Map<String,Adapter> sections = new LinkedHashMap<String,Adapter>();
        /**
         * Runs parallel to the keys of sections and is read by section number in getView. A title
         * added twice replaces its adapter in the map but appears twice here, so titles must be
         * distinct.
         */
        public final ArrayList<String> headers = new ArrayList<String>();
        public final static int TYPE_SECTION_HEADER = 0;
        private boolean isRtl = false;
        
        public SeparatedListAdapter(Context context,boolean isRtl_) {
            isRtl = isRtl_;
        }
         
        public void addSection(String section, Adapter adapter) {
            headers.add(section);
            sections.put(section, adapter);
        }

        /**
         * Returns the title for a header position, the child item otherwise, and null past the
         * last row. With sections of 2 and 3, position 4 is not below 3, so it becomes 1; in the
         * second section 1 < 4 gives adapter item 0.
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
 
        public int getCount() {
            // total together all sections, plus one for each section header
            int total = 0;
            for(Adapter adapter : this.sections.values())
                total += adapter.getCount() + 1;
            // Sections of 2 and 3 rows give 3 + 4 = 7.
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
         * Headers are type 0. Rows of a section are offset by 1 plus the type counts of all
         * earlier sections, so types never overlap. Three sections reporting one type each give
         * rows types 1, 2 and 3, and getViewTypeCount returns 4. A position past the end yields
         * -1.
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
         * Header positions are reported disabled, so the list does not treat them as clickable.
         */
        @Override
        public boolean isEnabled(int position) {
            return (getItemViewType(position) != TYPE_SECTION_HEADER);
        }
 
        /**
         * Walks sections like getItem, with sectionnum counting them so the matching title can be
         * read from headers. Header rows are inflated anew each time, and item rows are delegated
         * with convertView passed through.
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
         * The flat position, header positions included, serves as the id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
 
    }
    
}
