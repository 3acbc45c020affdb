/*
 * Loads the teacher's previous lessons on a worker thread behind a progress dialog. It strips the
 * "success;xml=" prefix, decodes the payload and parses it with PrevLessonsParser into
 * PrevLessonObj items, then reverses their order. refreshView() then runs on the UI thread. Each
 * row shows the class name, the class hours and a formatted timestamp. Tapping any of those texts
 * opens StudentsPrevAttendanceActivity with the lesson's details as extras.
 */
package com.obledor.smartphone.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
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
import com.obledor.smartphone.PrevLessonObj;
import com.obledor.smartphone.R;
import com.obledor.smartphone.Utility;
import com.obledor.smartphone.XML.PrevLessonsParser;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TeacherWatchPreviousLessonsActivity extends BaseActivity {

	private ListView listOfLessons;
	NavigationBar nb;
	private TeacherLessonsAdapter adapter;
	private List<PrevLessonObj> lessonsList;
	private List<PrevLessonObj> reversedList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.teacher_watch_previous_lessons);
		
		LinearLayout linearLayout= (LinearLayout) findViewById(R.id.teacher_watch_previous_lessons);
		nb = new NavigationBar(this);
		nb.setLeftBarButton(getResources().getString(R.string.back));
		nb.setRightBarButton(getResources().getString(R.string.home_action));
		nb.setBarTitle(getResources().getString(R.string.title_activity_teacher_previous_lessons));
		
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
		 
		listOfLessons = (ListView)findViewById(R.id.list_of_lessons);
		// Created here on the UI thread and filled by the worker while it reverses lessonsList.
		reversedList = new ArrayList<PrevLessonObj>();
		final ProgressDialog pd = ProgressDialog.show( this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait));

		new Thread(new Runnable() {
					public void run()
					{
						try
						{
							MessagingController mc = MessagingController.getInstance(getApplication()); 
							String prevLessons= mc.getPrevLessonsOfTeacher();
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
							{
								if(isDestroyed())
								{
									return;
								}
							}
							// Any other reply leaves lessonsList null, and refreshView() then
							// shows the no-permission toast.
							if(prevLessons.startsWith("success;xml="))
							{
								// 12 is the length of the "success;xml=" prefix.
								String xml = prevLessons.substring(12);
								xml = Utility.decodeXML(xml);
								
								lessonsList = new ArrayList<PrevLessonObj>();
								List<PrevLessonObj> parsedLessons = PrevLessonsParser.getListOfPrevLessons(xml);
								for(PrevLessonObj lesson : parsedLessons)
								{
									lessonsList.add(lesson);
								}
								
								// newest lessons first
								for(int i=lessonsList.size()-1; i>=0; i--)
								{
									reversedList.add(lessonsList.get(i));
										
								}
								
								// Writes the reversed order back into lessonsList by index; for
								// example [A, B, C] gives reversedList [C, B, A], and lessonsList
								// becomes [C, B, A].
								for(int i=0; i<lessonsList.size(); i++)
								{
									lessonsList.set(i, reversedList.get(i));
								}
								
							}
							
							// refreshView() is posted to the UI thread because it sets the
							// adapter; the dialog is dismissed right after posting.
							runOnUiThread(new Runnable() {
								public void run() {
									refreshView();
								}
							});
							
							pd.dismiss();
							
						}catch(Exception ex)
						{
							// An exception from the fetch, decoding or parsing skips
							// refreshView(), so the list stays empty and only the error toast
							// appears.
							pd.dismiss();
							longToast(R.string.general_error);
						}
					}
		}).start();
	}
	
	private void refreshView() {
		// The null check covers replies without the success prefix, where lessonsList is never
		// assigned.
		if(lessonsList == null || lessonsList.size() == 0) {
			longToast(R.string.no_permission_for_view);
			return;
		}
		
		adapter = new TeacherLessonsAdapter(this, lessonsList);
		listOfLessons.setAdapter(adapter);
	}
	
	public class TeacherLessonsAdapter extends ArrayAdapter<PrevLessonObj> {
		public List<PrevLessonObj> lessons = new ArrayList<PrevLessonObj>();
		TeacherWatchPreviousLessonsActivity ctx;

		public TeacherLessonsAdapter(TeacherWatchPreviousLessonsActivity ctx,
								 List<PrevLessonObj> lessons) {
			// The layout passed here is only used by ArrayAdapter's own getView, which is
			// overridden; rows come from prev_lesson_item.
			super(ctx, R.layout.object_node_item, R.id.object_node_name, lessons);
			this.ctx = ctx;
			this.lessons = lessons;
			

		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Recycled rows are reused; a new row is inflated only when none is given.
				v = vi.inflate(R.layout.prev_lesson_item, null);
			}

			final PrevLessonObj lesson = this.lessons.get(position);
			if (lesson != null) {
				
				TextView lessonNameText = (TextView) v.findViewById(R.id.lesson_name);
				if (lessonNameText != null) {
					lessonNameText.setText(lesson.getClassListName());
					lessonNameText.setOnClickListener(new OnItemClickListener(lesson));
				}
				
				TextView lessonHoursText = (TextView) v.findViewById(R.id.lesson_hours);
				// lessonText is set only inside the lessonHoursText null check, so the row layout
				// is expected to have both views.
				TextView lessonText = (TextView) v.findViewById(R.id.lesson_hours2);
				if (lessonHoursText != null) {
					String lessonTxt = getString(R.string.number_of_class_hours);
					lessonHoursText.setText(lesson.getClassHours());
					lessonText.setText(lessonTxt);
					lessonHoursText.setOnClickListener(new OnItemClickListener(lesson));
				}
				
				TextView lessonTimeStampText = (TextView) v.findViewById(R.id.lesson_time_stamp);
				if (lessonTimeStampText != null) {
					// The stored timestamp string is parsed as epoch milliseconds; a value that is
					// not a whole number makes parseLong throw.
					Timestamp ts = new Timestamp(Long.parseLong(lesson.getTimeStamp()));
			    	// The pattern puts the time of day on the first line and month/day/year on the
			    	// second, in the device's default time zone.
			    	String strTS  =String.format("%s", new SimpleDateFormat("HH:mm \nMM/dd/yyyy").format(ts));

					
					lessonTimeStampText.setText(strTS);
					// The name, hours and time texts each get a listener for the same lesson, so
					// tapping any of them opens the same screen.
					lessonTimeStampText.setOnClickListener(new OnItemClickListener(lesson));
				}
			}
			
			return v;
		}
		
		private class OnItemClickListener  implements OnClickListener {         
			private PrevLessonObj lessonItem;
		    
			OnItemClickListener(PrevLessonObj lesson) {
				lessonItem = lesson; 
		    } 
	
		    public void onClick(View arg0) {
		    	// Passes the name, list id, hours, raw timestamp string, lesson id and pin to the
		    	// attendance screen; the request code is 0.
		    	Intent intent = new Intent(ctx, StudentsPrevAttendanceActivity.class);
		    	intent.putExtra("ClassListName", lessonItem.getClassListName());
		    	intent.putExtra("ClassListId", lessonItem.getClassListId()); 
		    	intent.putExtra("Hours", lessonItem.getClassHours()); 
		    	intent.putExtra("TimeStamp", lessonItem.getTimeStamp()); 
		    	intent.putExtra("Id", lessonItem.getId());
		    	intent.putExtra("Pin", lessonItem.getPin());
		    	
		    	startActivityForResult(intent, 0);
		    }   
		}

	}
	
}
