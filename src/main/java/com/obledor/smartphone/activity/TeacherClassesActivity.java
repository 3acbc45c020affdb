/*
 * Lists the classes of the signed-in teacher as loaded by the shared MessagingController. If
 * loadListOfClasses(false) already reports a list, it is shown at once. Otherwise a reload is
 * forced, and a worker thread behind a progress dialog checks once a second. It stops when the
 * list is ready, when loading ends without one (an error toast is shown), or after 60 checks.
 * Tapping a class name opens ChooseClassLengthActivity with that class's name, id and teacher id.
 */
package com.obledor.smartphone.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.NavigationBar.NavigationBarListener;
import com.obledor.smartphone.R;
import com.obledor.smartphone.TeachersClass;

import java.util.ArrayList;
import java.util.List;

public class TeacherClassesActivity extends BaseActivity {
	private List<TeachersClass> classesList;
	private ListView list;
	NavigationBar nb;
	private TeacherClassesAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.teacher_classes);
		
		LinearLayout linearLayout= (LinearLayout) findViewById(R.id.teacher_classes);
		nb = new NavigationBar(this);
		nb.setLeftBarButton(getResources().getString(R.string.back));
		nb.setRightBarButton(getResources().getString(R.string.home_action));
		nb.setBarTitle(getResources().getString(R.string.attendance));
		
		NavigationBarListener forwarder=new NavigationBarListener(){
			public void OnNavigationButtonClick(int which){
				// 0 is the left (back) button, 1 the right (home) button
				if(which==NavigationBar.NAVIGATION_BUTTON_LEFT) {
					onBackPressed();
				} else if(which==NavigationBar.NAVIGATION_BUTTON_RIGHT) {
					onHome(); 
			    }
			}
		};
		nb.setNavigationBarListener(forwarder);
		linearLayout.addView(nb,0);
		
		list = (ListView)findViewById(R.id.list_of_classes);
		
		final MessagingController mc = MessagingController.getInstance(getApplication()); 
		boolean bForceReload = false;
		// The code treats a true result as meaning a list can be read now without a forced reload.
		if(mc.loadListOfClasses(bForceReload)) {
			classesList = mc.getListOfClasses();
			
			// onCreate runs on the UI thread, so runOnUiThread runs refreshView() straight away
			// here.
			runOnUiThread(new Runnable() {
				  public void run() {
					  refreshView();
				  }
			});
		}
		else {
			// The result is ignored; the worker below learns the outcome by calling
			// loadListOfClasses(false) again.
			mc.loadListOfClasses(true);
			
			final ProgressDialog pd = ProgressDialog.show(
					 this,
					 getResources().getString(R.string.loading),
					 getResources().getString(R.string.please_wait)
					 );

			new Thread(new Runnable() {
						public void run() {
							// At most 60 checks one second apart, so the dialog stays up for about
							// a minute at most when nothing arrives.
							for (int i=0;i<60;i++) {
								try {
									SystemClock.sleep(1000);
								} catch (Exception e) {
								}

								if(mc.loadListOfClasses(false)) {
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
									{
										if(isDestroyed())
										{
											return;
										}
									}
									
									// Copies the elements into a new list owned by this activity
									// before handing it to the adapter.
									classesList = new ArrayList<TeachersClass>();
									List<TeachersClass> tempClassesList = mc.getListOfClasses();
									for(TeachersClass tempClass : tempClassesList)
									{
										classesList.add(tempClass);
									}
									
									pd.dismiss();
									
									// refreshView() touches views, so it is posted to the UI
									// thread; the dialog is dismissed first.
									runOnUiThread(new Runnable() {
										  public void run() {
											  refreshView();
										  }
									});
									return;
								}

								// No list yet and no load running means the load ended without
								// data, so the error is reported and polling stops.
								if(!mc.isListOfClassesLoading()) {
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
									{
										if(isDestroyed())
										{
											return;
										}
									}
									
									pd.dismiss();

									// Substrings are checked in order and only the first match
									// acts; a message matching none shows nothing.
									String errorMsg = mc.getAndClearLastLoadErrorMessage();
									if(errorMsg.indexOf("no connection") >= 0) {
										longToast(R.string.no_connection);
									}
									else if(errorMsg.indexOf("PhoneNotFound") >= 0) {
										longToast(R.string.phone_not_found);
									}
									else if(errorMsg.indexOf("NotAllowedToViewList") >= 0) {
										longToast(R.string.not_allowed_to_view);
									}
									else if(errorMsg.indexOf("session expired") >= 0) {
										sessionExpired();
									}
									else if(errorMsg.indexOf("upgrade required") >= 0) {
										upgradeRequired();
									}
									else if(errorMsg.indexOf("failure") >= 0) {
										longToast(R.string.general_error);
									}
									return;
								}
							}
							
							// Reached only after all 60 checks found neither a list nor a finished
							// load.
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
							{
								if(isDestroyed())
								{
									return;
								}
							}
							
							pd.dismiss(); 
						}
					}).start();
		}
		
	}

	private void refreshView() {
		// An empty list gives a no-permission toast and leaves the ListView without an adapter.
		if(classesList.size() == 0) {
			longToast(R.string.no_permission_for_view);
			return;
		}
		
		adapter = new TeacherClassesAdapter(this, classesList);
		list.setAdapter(adapter);
	}
	
	/**
	 * Binds each TeachersClass to a row that shows its name and opens the class-length screen when
	 * tapped.
	 */
	public class TeacherClassesAdapter extends ArrayAdapter<TeachersClass> {
		public List<TeachersClass> teachersClasses = new ArrayList<TeachersClass>();
		TeacherClassesActivity ctx;

		public TeacherClassesAdapter(TeacherClassesActivity ctx,
								 List<TeachersClass> teachersClasses) {
			// The same list goes to the superclass, so the row count follows teachersClasses.
			super(ctx, R.layout.object_node_item, R.id.object_node_name, teachersClasses);
			this.ctx = ctx;
			this.teachersClasses = teachersClasses;
			

		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Recycled rows are reused; only a missing row is inflated.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.object_node_item, null);
			}

			final TeachersClass teachersClass=this.teachersClasses.get(position);
			if (teachersClass != null) {
				String name = teachersClass.getName();
				TextView nameText = (TextView) v.findViewById(R.id.object_node_name);
				
				if (nameText != null) {
					nameText.setText(name);
					// A new listener is attached on each bind, so a recycled row always opens the
					// class it now shows.
					nameText.setOnClickListener(new OnItemClickListener(teachersClass));
				}
			}

			return v;
		}
		
		private class OnItemClickListener  implements OnClickListener {         
			private TeachersClass classItem;
		    
			OnItemClickListener(TeachersClass teachersClass) {
				classItem = teachersClass; 
		    } 
	
		    public void onClick(View v) {
		    	Intent intent = new Intent(ctx, ChooseClassLengthActivity.class);
		    	intent.putExtra("ClassListName", classItem.getName()); 
		    	intent.putExtra("classListId", classItem.getClassId()); 
		    	intent.putExtra("TeacherId", classItem.getTeacherId());
		    	
		    	// Uses the outer activity's startActivityForResult with request code 0, like the
		    	// menu screen.
		    	startActivityForResult(intent, 0);
		    }   
		}

	}
	
}
