/*
 * Static helpers that send pin shares, messages, read notices and social post notices to the
 * server, and fetch shared pins and messages back. Each call starts from
 * NetworkVariables.getRequestUrlFromAppType for the app type and version, appends an act code and
 * its payload, wraps the string in a PinSharingTask (SocialNoticeTask for the notice) and hands it
 * to NetworkManager.executeTaskInMain. The two blocking getters then poll that same task object
 * until it reports finished or a timeout passes, holding the calling thread the whole time.
 * composeAndSendPinSharingToServer builds the JSON that sendPinSharingToServer posts.
 */
package com.galnoto.net;

import com.galnoto.net.NetworkTask.RequestInfo;
import com.galnoto.net.NetworkTask.TaskType;
import com.galnoto.net.NetworkVariables.AppLocation;
import com.galnoto.util.AppVariables.AppType;
import com.galnoto.util.AppVariables.MappickerMessage;
import com.galnoto.util.AppVariables.MappickersPins;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

public class PinSharer {
	private static final String TAG = "PinSharer";
	
	public static void sendPinSharingToServer(final AppType app_type, 
											  int composite_version, 
											  final String post_sharing,
											  final NetworkManager network_manager) {
		RequestInfo request =  new RequestInfo(TaskType.POST_PIN_SHARE);
		request.params = NetworkVariables.getRequestUrlFromAppType(app_type, composite_version);
		// act=pps marks a pin share; the JSON payload is URL-encoded so its quotes, braces and
		// commas travel as a single form value.
		request.params = request.params + "&act=pps&pps=" + URLEncoder.encode(post_sharing);
        PinSharingTask post_sharing_task = new PinSharingTask(request);
        // PinSharingTask returns these params as its request body; setIsPost sets the inherited
        // mIsPost flag.
        post_sharing_task.setIsPost();
        network_manager.executeTaskInMain(post_sharing_task);
	}

	public static void sendMessageToServer(final AppType app_type, 
 										   int composite_version, 
										   final String post_message,
										   final NetworkManager network_manager) {
		RequestInfo request =  new RequestInfo(TaskType.POST_MESSAGES);
		request.params = NetworkVariables.getRequestUrlFromAppType(app_type, composite_version);
		// Same steps as the pin share, with act=pm carrying the message text.
		request.params = request.params + "&act=pm&pm=" + URLEncoder.encode(post_message);
		PinSharingTask post_sharing_task = new PinSharingTask(request);
		post_sharing_task.setIsPost();
		network_manager.executeTaskInMain(post_sharing_task);
	}

	
	public static void sendMessageReadToServer(final AppType app_type, 
											   int composite_version, 
											   final String post_message,
											   final NetworkManager network_manager) {
		RequestInfo request =  new RequestInfo(TaskType.POST_MESSAGE_READ);
		request.params = NetworkVariables.getRequestUrlFromAppType(app_type, composite_version);
		// act=pmr reports a message as read; the payload is passed through exactly as the caller
		// formatted it.
		request.params = request.params + "&act=pmr&pmr=" + URLEncoder.encode(post_message);
		PinSharingTask post_sharing_task = new PinSharingTask(request);
		post_sharing_task.setIsPost();
		network_manager.executeTaskInMain(post_sharing_task);
	}
	

	public static void sendFacebookPostNoticeToServer(final AppType app_type, 
													  final String user_id, 
					                                  int composite_version, 
					                                  final String extra_param,
					                                  final NetworkManager network_manager) {
		RequestInfo request =  new RequestInfo(TaskType.FACEBOOK_POST_NOTICE);
		request.params = NetworkVariables.getRequestUrlFromAppType(app_type, composite_version);
		request.params = request.params + "&ui=" + user_id + "&act=fb";
		// extra_param must already be in key=value form; null or empty adds nothing, so no stray
		// '&' ends the string.
		if (extra_param != null && !extra_param.equals("")) {
			request.params = request.params + "&" + extra_param;
		}
		
		// Goes through SocialNoticeTask, which targets SOCIAL_NOTICE_PATH, and setIsPost is not
		// called for this request.
		SocialNoticeTask socialpost_notice = new SocialNoticeTask(request);
		network_manager.executeTaskInMain(socialpost_notice);
	}
	
	
	public static ArrayList<MappickersPins> blockingGetPinSharingFromServer(final AppType app_type, 
					  					   							        final String user_id, 
					  					   									int composite_version,
					  					   									final NetworkManager network_manager) {
		// Stays null unless the task finishes without error before the timeout, so callers see
		// null for a timeout, an error, an interrupt or a reply the task could not parse.
		ArrayList<MappickersPins> mappickers_pins = null;
		
		RequestInfo request =  new RequestInfo(TaskType.GET_PIN_SHARE);
		request.params = NetworkVariables.getRequestUrlFromAppType(app_type, composite_version);
		request.params = request.params + "&ui=" + user_id + "&act=gps";
        PinSharingTask get_sharing_task = new PinSharingTask(request);
        network_manager.executeTaskInMain(get_sharing_task);
        
        // poll the task every 100 ms, giving up after 5 seconds
        final long start_time = System.currentTimeMillis();
        long current_time;
        while (true) {
        	current_time = System.currentTimeMillis();
        	// The deadline is checked before isFinished, so a task that completes after the
        	// deadline is ignored and null is returned.
        	if (current_time - start_time > NetworkVariables.GET_PIN_SHARE_TIMEOUT_MILLISEC) break;
        	if (get_sharing_task.isFinished()) {
        		if (!get_sharing_task.hasError()) { 
        			// Can still be null, because PinSharingTask sets the list to null for an empty
        			// or unparsable reply.
        			mappickers_pins = get_sharing_task.getRetrievedMappickersPins();
        		} 
        		break;
        	} 
        	try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early; the result is still null at that point because
				// it is only assigned on the finished branch.
				break;
			}
        }
        
		return mappickers_pins;
	}

	public static ArrayList<MappickerMessage> blockingGetMessageFromServer(final AppType app_type, 
		   							                                       final String user_id, 
		   							                                       int composite_version,
		   							                                       final NetworkManager network_manager,
		   							                                       final String [] adjective_str_array) {
		ArrayList<MappickerMessage> mappickers_messages = null;

		RequestInfo request =  new RequestInfo(TaskType.GET_MESSAGES);
		request.params = NetworkVariables.getRequestUrlFromAppType(app_type, composite_version);
		request.params = request.params + "&ui=" + user_id + "&act=gm";
        PinSharingTask get_message_task = new PinSharingTask(request);
        network_manager.executeTaskInMain(get_message_task);
        
        // poll the task every 100 ms, giving up after 5 seconds
        final long start_time = System.currentTimeMillis();
        long current_time;
        while (true) {
        	current_time = System.currentTimeMillis();
        	if (current_time - start_time > NetworkVariables.GET_MESSAGE_TIMEOUT_MILLISEC) break;
        	if (get_message_task.isFinished()) {
        		if (!get_message_task.hasError()) { 
        			mappickers_messages = get_message_task.getRetrievedMappickersMessages();
        			if (mappickers_messages != null) {
        				// Adjectives are added only to a parsed list; adjective_str_array must be
        				// non-empty whenever at least one message came back.
        				fillPinnerAdjective(mappickers_messages, adjective_str_array);
        			}
        		} 
        		break;
        	} 
        	try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				break;
			}
        }

		return mappickers_messages;		
	}
	
	private static void fillPinnerAdjective(ArrayList<MappickerMessage> pinner_messages, 
									        String [] adjective_str_array) {
		// Each message gets its own independent pick, so two messages from the same sender can
		// carry different adjectives.
		for (MappickerMessage one_message : pinner_messages) {
			one_message.from_user_adjective = pickRandomAdjective(adjective_str_array);
		}
	}
	
	private static String pickRandomAdjective(String [] adjective_str_array) {
		// nextInt(length) yields 0 to length-1; a zero-length array makes nextInt throw
		// IllegalArgumentException.
		final Random rand = new Random();
		int which_index = rand.nextInt(adjective_str_array.length);
		return adjective_str_array[which_index];
	}
	
	// utility function to compose the post string
	public static void composeAndSendPinSharingToServer(final AppType app_type, 
														final String user_id, 
														final ArrayList<AppLocation> app_locs,
														int composite_version,
														final NetworkManager network_manager) {
		// Builds the shape PinSharingTask parses back: user "abc", locations (1,2) and (3,4),
		// version 7 give {"u":"abc","p":{"rc":[{"r":1,"c":2},{"r":3,"c":4}],"v":7}}.
		String post_sharing = "{\"u\":\"" + user_id + "\",\"p\":{\"rc\":";
		String pin_loc_str = "[";
		int i = 0;
		for (AppLocation one_app_loc : app_locs) {
			pin_loc_str += "{\"r\":" + one_app_loc.row + ",\"c\":" + one_app_loc.col + "}";
			++i;
			// The counter is compared with the list size so a comma follows every entry but the
			// last; an empty list yields "rc":[].
			if (i != app_locs.size()) {
				pin_loc_str += ",";
			}
		}
		pin_loc_str += "]";
		post_sharing += pin_loc_str + ",\"v\":" + composite_version + "}}";
		sendPinSharingToServer(app_type, composite_version, post_sharing, network_manager);
	}	
}
