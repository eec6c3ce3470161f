/*
 * Hosts the Unity player and links it to Android services. The public java* methods only post
 * tagged messages to a Handler, and handleMessage sends each tag to a private method on the thread
 * that built the handler in onCreate. Results go back to Unity through UnitySendMessage on named
 * game objects. Notifications are scheduled as AlarmManager broadcasts to AlarmReceive, and their
 * PendingIntents are kept in senderList so they can be cancelled together. Billing is created on
 * the first info request: setup queries the inventory, consumes any owned purchase whose payload
 * matches, and then reports either prices or the purchase data to Unity.
 */
package com.elladex.shiptycoon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elladex.shiptycoon.util.IabHelper;
import com.elladex.shiptycoon.util.IabResult;
import com.elladex.shiptycoon.util.Inventory;
import com.elladex.shiptycoon.util.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.ArrayList;

public class ShipTycoon extends UnityPlayerActivity {
	
	/**
	 * Static so the java* entry points can reach it. It is null until onCreate runs initHandler,
	 * and each onCreate replaces it.
	 */
	public static Handler handler;
	private static final int TAG_IN_APP_INFO = 1;
	private static final int TAG_IN_APP_PURCHASE = 2;
	private static final int TAG_FILE_DIRECTORY = 3;
	private static final int TAG_NOTIFICATION = 4;
	private static final int TAG_CANCEL_NOTIFICATION = 5;
	private static final int TAG_LINK_PLAY_STORE = 6;
	
	public static AlarmManager alarmManager;
	/**
	 * Holds every alarm set since the last cancel, in scheduling order. Its size also serves as
	 * the next request code.
	 */
	public static ArrayList<PendingIntent> senderList;
	
	/**
	 * Names of the Unity game objects that receive the callbacks below.
	 */
	private final String GameManagerObjName = "_GameManager";
	private final String InAppObjName = "InAppVC";
	
	// In-app Billing start
	static final String[] SKU_ITEMS = 
	{ 
		"com.elladex.shiptycoon.credit0", 
		"com.elladex.shiptycoon.credit1",
		"com.elladex.shiptycoon.credit2", 
		"com.elladex.shiptycoon.credit3", 
		"com.elladex.shiptycoon.credit4",
		"com.elladex.shiptycoon.credit5"
	};
	
	private IabHelper mHelper = null;
	private final static int RC_REQUEST = 10001;
	/**
	 * Stays empty until requestInAppInfo stores the user id. It is sent with each purchase and
	 * compared in verifyDeveloperPayload.
	 */
	private String developer_payload = "";
	// In-app Billing end
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		//获取屏幕宽高
		Point screenSize = new Point();
		getWindowManager().getDefaultDisplay().getRealSize(screenSize);
		int screenW = screenSize.x;
		int screenH = screenSize.y;
		
		// Example: a 2340x1080 screen gives about 2.17, so the view is cut to 1944x1080. A
		// 1920x1080 screen gives about 1.78 and keeps its full size.
		float ratio = (float)screenW/screenH;
		
		// Limit very wide screens to a 1.8 aspect ratio, centred on a black background
		if( ratio>1.8f )
		{			
			int viewW = (int)(screenH*1.8f);
			int viewH = screenH;
			
			ViewGroup view_group = findViewById(android.R.id.content);
			view_group.setBackgroundColor(Color.BLACK);
			// The first child of the content view is taken to be the Unity player view. Centring
			// it leaves black bars on both sides.
			View unity_player_view = view_group.getChildAt(0);
			
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewW, viewH, Gravity.CENTER);
			unity_player_view.setLayoutParams(params);
		}
		
		// Set up before the handler exists, so every queued notification message finds them ready.
		alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		senderList = new ArrayList<PendingIntent>();
		
		initHandler();
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Setting mHelper to null makes the listeners' null checks report failure to Unity instead
		// of using a disposed helper.
		if (mHelper != null) 
		{
			mHelper.dispose();
			mHelper = null;
		}	
	}

	private void initHandler()
	{
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				// obj carries the strings (user id, message text, app id) and arg1 carries the
				// ints (item index, delay in seconds). Other tags are ignored.
				if( msg.what==TAG_IN_APP_INFO )
				{
					// parameter = userid
					requestInAppInfo(msg.obj.toString());
				}
				else if( msg.what==TAG_IN_APP_PURCHASE )
				{
					buyItem(msg.arg1);
				}
				else if( msg.what==TAG_FILE_DIRECTORY )
				{
					getFileDirectory();
				}
				else if( msg.what==TAG_NOTIFICATION )
				{
					postNotification( msg.obj.toString(), msg.arg1 );
				}
				else if( msg.what==TAG_CANCEL_NOTIFICATION )
				{
					cancelNotification();
				}
				else if( msg.what==TAG_LINK_PLAY_STORE )
				{
					linkPlayStore( msg.obj.toString() );
				}
			}
		};
	}
	
	// Schedules a notification after the given number of seconds
	public void javaPostNotification(String msg, int notification_time)
	{
		// The delay goes in arg1 and the text in obj, which is how handleMessage unpacks
		// TAG_NOTIFICATION.
		Message message = Message.obtain(handler, TAG_NOTIFICATION, notification_time, 0, msg);
		handler.sendMessage( message );
	}
	
	private void postNotification(String msg, int notification_time)
	{
		Intent intent = new Intent(ShipTycoon.this, AlarmReceive.class);
		intent.putExtra("msg", msg);
		// The list size is used as the request code so each alarm gets a distinct PendingIntent
		// instead of overwriting the previous one; this only holds while the list is cleared
		// solely in cancelNotification. A request code used before gives back the earlier
		// PendingIntent, so its extras are updated with this message.
		PendingIntent sender = PendingIntent.getBroadcast(ShipTycoon.this, senderList.size(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		senderList.add(sender);
		
		// The 1000L makes the multiplication long. For example, 3600 seconds gives now plus
		// 3,600,000 ms. RTC uses wall-clock time and does not wake the device.
		long triggerAtTime = System.currentTimeMillis() + notification_time*1000L;
		alarmManager.set(AlarmManager.RTC, triggerAtTime, sender);
	}
	
	// Cancels all scheduled notifications
	public void javaCancelNotification()
	{
		handler.sendEmptyMessage(TAG_CANCEL_NOTIFICATION);
	}
	
	private void cancelNotification()
	{
		// Each alarm is cancelled through the same PendingIntent it was set with. Clearing the
		// list afterwards makes request codes start again from 0.
		for(int loop=senderList.size()-1;loop>=0;loop--)
		{
			alarmManager.cancel(senderList.get(loop));
		}
		senderList.clear();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{		
		if (mHelper != null)
		{
			// Results that the helper does not handle are passed on to the superclass.
			if (!mHelper.handleActivityResult(requestCode, resultCode, data))
			{
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	private void initBilling()
	{
		String base64pkey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiQ5aykboB4ZL9vabB0u5ovr4nzwdaaAb3gNM3AQLdjH6CfzzQze4t+XxUac30XgupO0qGFPLJMk7xxvt8r4BmsyeE+2PUPm7z5hvhyqK/jmuby46pcTKa0SAWRVAN4ZHS4YLhYTeTfE0k0g+MdRyTmbz8UlMwuBVF/rZRiFhe/VZuKHQ9m2JRJwXAb17oK5ADVF4g77Ea4ZlQHhxqyy+a0hm1bKT0DGQ8mKzCFmsE5INyxn7KPyfbZkEpfUqeXbTTXLt1Tjh146+om+t6A6sbHfYkhkbUf8/uwfLx9ulezxq5qIjppOjB/6jCtOxUyinnYvGssXVax3oJS89jVrMPwIDAQAB";
				
		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(this, base64pkey);
			
		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(false);
			
		// Start setup. This is asynchronous and the specified listener will be called when setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
		{
			public void onIabSetupFinished(IabResult result) 
			{
				// Both failure paths report an info failure. On success, setup runs the first
				// inventory query itself, so the first javaInAppInfo call answers Unity the same
				// way later calls do.
				if ( !result.isSuccess() )
				{
					// Oh noes, there was a problem.
					unityInAppInfoFail();
				}
				else
				{
					// Have we been disposed of in the meantime? If so, quit.
					if (mHelper == null) 
					{
						unityInAppInfoFail();
					}
					else
					{
				        ArrayList<String> skuList = new ArrayList<String> ();
				        for (int i = 0; i < SKU_ITEMS.length; i++)
				        {
				        	skuList.add(SKU_ITEMS[i]);
				        }
				        // true also asks for item details, which the listener needs in order to
				        // read prices.
				        mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
					}
				}
			}
		});
	}
		
	public void javaInAppInfo(String userid)
	{
		// parameter = userid
		Message message = Message.obtain(handler, TAG_IN_APP_INFO, userid);
		handler.sendMessage( message );
	}
		
	private void requestInAppInfo(String userid)
	{
		// Stored before setup or any query, so the later payload checks compare against this user
		// id.
		developer_payload = userid;
		
		if (mHelper != null)
		{
	        ArrayList<String> skuList = new ArrayList<String> ();
	        for (int i = 0; i < SKU_ITEMS.length; i++)
	        {
	        	skuList.add(SKU_ITEMS[i]);
	        }
	        mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
		}
		else
		{
			// Runs only while no helper exists. Setup is asynchronous, and its listener issues the
			// query.
			initBilling(); 
		}
	}
		
	public void javaInAppPurchase(int item)
	{
		Message message = Message.obtain(handler, TAG_IN_APP_PURCHASE, item, 0);
		handler.sendMessage( message );
	}
		
	private void buyItem(int item)
	{
		// item indexes SKU_ITEMS, so valid values are 0 to 5. mHelper must already exist from an
		// earlier info request.
		mHelper.launchPurchaseFlow(this, SKU_ITEMS[item], RC_REQUEST, mPurchaseFinishedListener, developer_payload);
	}
		
	// Verifies the developer payload
	boolean verifyDeveloperPayload(Purchase p)
	{
		String payload = p.getDeveloperPayload();
		
		// Exact string comparison. A purchase made under another user id is neither consumed nor
		// reported.
		return payload.equals(developer_payload);
	}
		
	/****************
	* CallUnity
	**********************************************************************/
	private void unityInAppInfo(Inventory inventory)
	{
		// The reply is "0" followed by each price in SKU_ITEMS order, each after a backtick and a
		// space, for example "0` 0.99` 1.99" and so on.
		StringBuilder str = new StringBuilder("0");
		
        for (int i = 0; i < SKU_ITEMS.length; i++)
        {
        	str.append("` ");
        	str.append(inventory.getSkuDetails(SKU_ITEMS[i]).getPrice());
        }
		UnityPlayer.UnitySendMessage(InAppObjName, "unityInAppInfo", str.toString() );
	}
	
	private void unityInAppInfoFail()
	{
		UnityPlayer.UnitySendMessage(InAppObjName, "unityInAppInfoFail", "" );
	}
	
	private void unityInAppPurchase(String signature, String originalJson, String developerPayload )
	{
		// Fields are joined with a backtick and a space, so Unity splits on that.
		String str = String.format("%s` %s` %s", signature, originalJson, developerPayload );
		UnityPlayer.UnitySendMessage(InAppObjName, "unityInAppPurchase", str );
	}
	
	private void unityInAppPurchaseFail()
	{
		UnityPlayer.UnitySendMessage(InAppObjName, "unityInAppPurchaseFail", "" );
	}
	
	private void unityFileDirectory(String fileDirectory)
	{
		UnityPlayer.UnitySendMessage(GameManagerObjName, "SetFileDirectory", fileDirectory);
	}
	
	/****************
	* Listener
	**********************************************************************/	
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
	{   
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			if (mHelper == null)
			{
				unityInAppInfoFail();
			}
			else
			{
			    if( result.isFailure() ) 
			    {
			    	unityInAppInfoFail();
			        return;
			    }
			        
			    // Missing details for any item fail the whole request, because unityInAppInfo
			    // reads a price for every SKU.
			    boolean isInfoEmpty = false;
			    for(int i = 0; i < SKU_ITEMS.length; i++)
			    {
			        if(inventory.getSkuDetails(SKU_ITEMS[i]) == null)
			        {
			            isInfoEmpty = true;
			            break;
			        }
			    }
			    
			    if(isInfoEmpty == true)
			    {
			    	unityInAppInfoFail();
			        return;
			    }
			    
			    //首先完成之前充值还没做完的项目
			    for (int i = 0; i < SKU_ITEMS.length; i++)
			    {  
			        Purchase p = inventory.getPurchase(SKU_ITEMS[i]);
			        if(p != null && verifyDeveloperPayload(p))
			        {  	    	   
			            mHelper.consumeAsync(inventory.getPurchase(SKU_ITEMS[i]), mConsumeFinishedListener);
			            return;
			        }
			    }
			    
			    unityInAppInfo( inventory );
			}
        }   
    }; 
    
	public void javaGetFileDirectory()
	{
		handler.sendEmptyMessage( TAG_FILE_DIRECTORY );
	}
	
	private void getFileDirectory()
	{
		File fileDirectory = getFilesDir();
		// The absolute path of the app's private internal files directory is passed to the game
		// manager object.
		unityFileDirectory( fileDirectory.getAbsolutePath() );
	}
	
	public void javaLinkPlayStore(String appId)
	{
		Message message = Message.obtain(handler, TAG_LINK_PLAY_STORE, appId);
		handler.sendMessage( message );
	}
	
	private void linkPlayStore(String appId)
	{
		try
		{
	        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
	    }
		catch (ActivityNotFoundException anfe)
		{
	        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appId)));
	    }			
	}
	
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			if (mHelper == null)
			{
				unityInAppPurchaseFail();
			}
			else
			{
				if (result.isFailure())
				{		
					unityInAppPurchaseFail();
			        return; 
			    }
				else 
				{      
			        // Only verified purchases of a listed SKU are consumed. An unverified purchase
			        // reports failure.
			        if( verifyDeveloperPayload(purchase) ) 
			        {
			        	for( int i = 0; i < SKU_ITEMS.length; i++ )
			        	{
			        		if ( purchase.getSku().equals( SKU_ITEMS[i] ) ) 
			        		{
			        			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			        			return;
			        		}
			        	}
			        }
			        else
			        {
			        	unityInAppPurchaseFail();
			        }
			    }
			}
        }
    };
        
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
    	public void onConsumeFinished(Purchase purchase, IabResult result) 
    	{
    		if (mHelper == null)
    		{
    			unityInAppPurchaseFail();
    		}
    		else
    		{
	    		// Purchase data reaches Unity only after consumption succeeds, which also lets the
	    		// same item be bought again.
	    		if (result.isSuccess()) 
	    		{
	    			unityInAppPurchase( purchase.getSignature(), purchase.getOriginalJson(), purchase.getDeveloperPayload() );
	    		} 
	    		else
	    		{
	    			unityInAppPurchaseFail();
	    		}
    		}         
        }
    };
	
}
