/*
 * Base for setup screens that show a list of config rows and can run a request/response sequence
 * with the device. onCreateView takes the request and config lists from subclass hooks, shows the
 * visible configs through SetupAdapter, and wires the back, help and home buttons. start sends the
 * first request. As replies arrive, handleResponse steps through the list until the last reply or
 * stop ends it. Messages that fall outside the sequence go to every config's processMessage.
 * reload and repopulate rebuild the rows, and isEnabled gates each row by its position.
 */
package com.bralavex.automotive.fragments.setup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.bralavex.automotive.MainActivity;
import com.bralavex.automotive.R;
import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.fragments.BaseFragment;
import com.bralavex.automotive.fragments.HelpFragment;

import fr.arnaudguyon.smartfontslib.FontTextView;

import java.util.ArrayList;

public class SetupFragment extends BaseFragment {
	private SetupAdapter mAdapter;
	private ListView mListView;
	/**
	 * Full list returned by the subclass, including hidden configs. The adapter only ever holds
	 * the visible subset.
	 */
	protected ArrayList<BaseConfig> configItems;
	/**
	 * True from start until the last expected reply arrives or stop runs. While true,
	 * handleResponse consumes incoming messages.
	 */
	protected boolean reqRespRunning;
	protected ArrayList<ReqItem> reqItems;

	/**
	 * One step of the sequence: the message to send, the reply prefix that identifies its answer,
	 * and the handler that receives the reply text after that prefix.
	 */
	public class ReqItem{

		public String request, response;
		public RespHandler handler;

		public ReqItem(String request, String response, RespHandler handler){
			this.request = request;
			this.response = response;
			this.handler = handler;
		}

	}

	public interface RespHandler{
		void handle(String message, String value);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.setup_fragment, container, false);

		FontTextView title = (FontTextView)view.findViewById(R.id.title);

		title.setText(getScreenTitle());

		// Both hooks run on every view creation. configItems must return a non-null list because
		// filteredConfigs iterates it.
		reqItems = requestItems();
		configItems = configItems();

		mAdapter = new SetupAdapter(getActivity(),filteredConfigs());

		mListView = (ListView)view.findViewById(R.id.list_view);

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				selected(position);

			}


		});
		ImageButton back = (ImageButton)view.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity.instance.pop();
			}
		});

		ImageButton help = (ImageButton)view.findViewById(R.id.help);
		final String helpText = helpText();
		if(helpText != null){
			help.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					HelpFragment frag = new HelpFragment();
					frag.helpText = helpText;
					push(frag);
				}});
		}else{
			// INVISIBLE rather than GONE, so the hidden help button still takes its place in the
			// layout.
			help.setVisibility(View.INVISIBLE);
		}

		ImageButton home = (ImageButton)view.findViewById(R.id.home);
		home.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity.instance.popAll();

			}

		});
		home.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				MainActivity.instance.openLog();

				return true;
			}
		});
		return view;
	}

	@Override
	public String getScreenTitle() {
		return "OVERRIDE!";
	}

	protected ArrayList<BaseConfig> configItems(){
		return null;
	}

	protected ArrayList<ReqItem> requestItems(){
		return null;
	}

	@Override
	protected void start() {
		// Screens without request items skip the sequence, and their configs receive every message
		// from the start.
		if(reqItems != null){
			reqRespRunning = true;
			sendRequestAtIndex(0);
		}

	}

	@Override
	protected void stop() {
		// With the flag cleared, handleResponse declines later replies, so they pass to the
		// configs.
		reqRespRunning = false;
	}


	protected String helpText(){
		return null;
	}

	protected void selected(int position){
	}


	protected  ArrayList<BaseConfig> filteredConfigs(){

		ArrayList<BaseConfig> filtered = new ArrayList<BaseConfig>();

		for(BaseConfig it: configItems){
			if(it.isVisible()){
				filtered.add(it);
			}
		}
		return filtered;
	}

	/**
	 * Rebuilds the config objects themselves, whereas reload only refilters the existing ones.
	 */
	protected void repopulate() {
		configItems = configItems();
		reload();
	}

	protected void reload() {
		mAdapter.clear();
		mAdapter.addAll(filteredConfigs());
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Config items see a message once the request sequence has ended, or when the screen has no
	 * request sequence at all. While the sequence runs, handleResponse takes every message.
	 */
	@Override
	public void messageReceived(final String message, final String code, final String value) {
		mainThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				boolean processed = false;
				if(reqItems != null){

					// A request list that is non-null but empty leaves processed false, so configs
					// receive no messages.
					if(reqItems.size() > 0){
						processed = !handleResponse(message);
					}
				}else{
					processed = true;
				}
				if(processed){
					for(int i=0;i<configItems.size();i++){
						configItems.get(i).processMessage(message,code,value);
					}
					// A VHV reply of R is the read-only answer that SetupMenuFragment also
					// handles. Here it calls MainActivity.popAll, as the home button does.
					if(code.equals("VHV") && value.equals("R")){
						MainActivity.instance.popAll();
					}
				}			
			}
		});
	}

	public boolean isEnabled(int item){
		return true;
	}

	public BaseConfig getConfigByName(String name){
		for(int i=0;i<configItems.size();i++){
			if(configItems.get(i).getName().equals(name)){
				return configItems.get(i);
			}
		}
		return null;
	}

	public void sendRequestAtIndex(int index){
		// Silently ignores out-of-range indexes, including the -1 that handleResponse passes for
		// an unmatched ERROR.
		if(index > -1 && index < reqItems.size()){
			Dakota.getInstance().sendMessage(reqItems.get(index).request);
		}
	}

	/**
	 * This returns true whenever it has dealt with the message, which it does only while the
	 * sequence runs. Behavior depends on the reply.
	 * "ERROR" re-sends the matched request, or does nothing if no prefix matched, since the index
	 * is then -1. A reply that matches no prefix restarts from the first request. The last match
	 * ends the sequence.
	 */
	private boolean handleResponse(String message){
		if(reqRespRunning){
			int index = -1;
			for(int i=0;i<reqItems.size();i++){
				if(message.startsWith(reqItems.get(i).response)){
					index = i;
					break;
				}
			}

			if(message.equals("ERROR")){
				sendRequestAtIndex(index);
				return true;
			}

			if(index > -1){

				// Example with requests RAA and RBB expecting VAA and VBB: reply VAA12 calls the
				// first handler with 12 and then sends RBB. A later VBB3 calls the second handler
				// with 3 and ends the sequence.
				reqItems.get(index).handler.handle(message, message.substring(reqItems.get(index).response.length()));

				if(index < reqItems.size()-1){
					sendRequestAtIndex(index + 1);
					return true;
				}else{
					reqRespDone();
					return true;
				}
			}else{
				sendRequestAtIndex(0);
				return true;
			}
		}
		return false;
	}
	/**
	 * Subclasses that override this must still clear reqRespRunning, or later messages never reach
	 * the configs.
	 */
	protected void reqRespDone() {
		reqRespRunning = false;	
	}

	public class SetupAdapter extends ArrayAdapter<BaseConfig>{
		public SetupAdapter(Context context,ArrayList<BaseConfig> configs){
			super(context,0,configs);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			BaseConfig config = getItem(position);

			View view = config.inflate(parent);

			config.bindView(view);
			config.setHandler(mainThreadHandler);
			config.setContext(getActivity());
			// Passes the position in the filtered list, so subclass isEnabled indexes shift
			// whenever an earlier config is hidden.
			config.setEnabled(SetupFragment.this.isEnabled(position));
			config.update();

			return view;

		}

	}
}
