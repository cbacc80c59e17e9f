/*
 * Drives a TwnChip reader over the scanner link and turns its job results into posted data, toasts
 * and listener notifications. startConfig starts the setup job under an 8-second config timer.
 * Each finished job reaches writeKeySlot with a command code and a result; after handling it, the
 * scanner either reruns a deferred setup or schedules the next tag search. Incoming frames go from
 * parsePacket to reader.newData, and outgoing frames come back through sendData, where the latest
 * is kept so disconnect can resend it. Pending AFI, user data and NDEF writes are stored by
 * setters and carried out at the next successful tag search, which otherwise reads NDEF or user
 * data or posts a PAC or CSN value.
 */
package rfid.scanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import nfc.chip.BasicTag;
import nfc.chip.ChipCallback;
import nfc.chip.FrameBuilder;
import nfc.chip.TwnChip;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class Nf4Scanner extends RfidScanner implements ChipCallback {

	/**
	 * Static, so every Nf4Scanner instance shares one config timer and task; starting or stopping
	 * the timer in one instance cancels whatever another instance scheduled.
	 */
	private static TimerTask configTimerTask;
	private static Timer configTimer;

	String logTag = "NF4Scanner";

	/**
	 * Holds the most recent formatted CSN value produced by processTagAsGetCsn, just before it is
	 * posted.
	 */
	private String tagIdResult;
	
	TwnChip reader;
	
	/**
	 * The parity of these counters picks between asking the user to change the data-type setting
	 * and sending a plain failure text.
	 */
	int pacRetryCount;
	int csnRetryCount;
    /**
     * A nonzero value means an AFI write is pending. readStatus hands it to the reader, and
     * setBusy resets it to 0 once the write reports back.
     */
    private byte afiValue = 0;

	/**
	 * Set in startConfig from bleServiceType 6. When true, a finished setup job is followed by the
	 * read-hash command, and showWarning extracts a hash from incoming text.
	 */
	public static boolean hashMode;
	
	/**
	 * Set when startConfig finds a reader job still active; the end of writeKeySlot consumes it
	 * and reruns setup instead of searching.
	 */
	private boolean pendingRestart;
	
	/**
	 * Consumed at the next successful tag search and then set to "", so the same data is written
	 * only once.
	 */
	private String userDataToWrite;
	private int userDataBlock;
	/**
	 * writeBlock and readBlock set these; they are cleared once the NDEF write is issued, so each
	 * stored message is written at most once.
	 */
	private boolean writeWithCheck = false;
	private byte[] ndefData;

	// last frame sent to the reader, resent on retry
	private byte[] lastPacket2;
	
	/**
	 * Both counts are filled in startConfig and only logged.
	 */
	int enabledTagTypes;
	int tagTypes;
	
	Context context;


	/**
	 * Registers this object as the TwnChip's callback, so every reader event arrives through the
	 * overridden callback methods further down.
	 */
	public Nf4Scanner(String btAddress, String name,
								 ScannerConfig handler, int serviceType, Context ctx) {
		super(btAddress, name, handler, serviceType);
		
		ScannerHandler.log.log("NF4Scanner scanner object created\n");
		context = ctx;
		
		// setupMode is also passed to getNdefMessage when NDEF data is posted.
		setupMode = 37;
		actionByte = 0x0D;
		startByte = 0x00;
		reader = new TwnChip(this, ctx);
		ScannerHandler.log.log("NF4Scanner scanner object created END\n");
	}
	
	/**
	 * With an even csnRetryCount, for example 0, the user is asked through sendTextCommand whether
	 * to switch the data type. An odd count, for example 1, sends a plain failure text and moves
	 * the counter to 2, so the next failure asks again.
	 */
	private void processUnableToGetTagID() {
		
		ScannerHandler.log.log("NF4Scanner.processUnableToGetTagID\n");
		
		if ((csnRetryCount % 2) == 0) {
			ScannerHandler.log.log("NF4Scanner.can't read CSN show dialog\n");
			sendTextCommand("Can't get tag ID with current CSN/PAC post setting.\n" + "Change setting to PAC/DEC?");
		}
		else {
			csnRetryCount++;
			ScannerHandler.log.log("NF4Scanner.can't read CSN\n");
			sendText("Unable to get Tag ID");
		}
	}

	/**
	 * Stops the config timer so onSetupTimeout cannot fire after a successful setup, then hides
	 * the progress indicator.
	 */
	private void setupFinished() {
		
		ScannerHandler.log.log("setupFinished \n");
		
    	finishConfig();
    	stopConfigTimer();

		showProgress(false, null);
	}
	
	/**
	 * Uses the same parity rule as processUnableToGetTagID, with pacRetryCount; messagePrefix
	 * names the card family in the question shown to the user.
	 */
	private void processUnableToGetBadgeNumber(String messagePrefix) {
		ScannerHandler.log.log("NF4Scanner.processUnableToGetPAC\n");

		if ((pacRetryCount % 2) == 0) {
			ScannerHandler.log.log("NF4Scanner.can't read PAC show dialog\n");
			sendTextCommand("Badge number via PAC for " + messagePrefix + " is empty\n"
					+ "PAC data may be stored in CSN\n"
					+ "Try \"Preferred data type\" set to CSN");
		}
		else {
			pacRetryCount++;
			ScannerHandler.log.log("NF4Scanner.can't read CSN\n");
			sendText("Unable to get Tag ID");
		}
	}

	/**
	 * data is a hex string, so its length divided by 2 gives the byte count in the toast; for
	 * example, "0A1B2C" gives 3 bytes. When the posting format is ndefModes[4], the hex is parsed
	 * as an NDEF message; otherwise convertUserData reformats it. The licensed flag only changes
	 * what is logged.
	 */
	private void postUserData(String data) {
		
		if(!licensed)
			ScannerHandler.log.logf("NF4Scanner.postUserData %s\n", "Unlicensed SDM.");
		else
			ScannerHandler.log.logf("NF4Scanner.postUserData %s\n", data);
		
		if(userDataPostingFormat.equals(ScannerConstants.ndefModes[4]))
			showToast("NDEF done (" + formatByteCount(data.length() / 2) + ")");
		else
			showToast("User Data read done (" + formatByteCount(data.length() / 2) + ")");
		
		if (userDataPostingFormat.contentEquals(ScannerConstants.ndefModes[4])) {
			postNdefMessage(getNdefMessage(data, setupMode));
		}
		else {
			postData(convertUserData(data, userDataPostingFormat));
		}
	}
	
	/**
	 * Runs after a successful search and acts on one case only, in this priority: ignore under
	 * forceFlag, pending AFI write, nothing enabled, pending user-data write, pending NDEF write,
	 * NDEF read, user-data read, then posting a PAC or CSN value.
	 */
	private void processSearchTagSuccess(BasicTag tag) {
		
		if(forceFlag) {
			ScannerHandler.log.log("NF4Scanner.processSearchTagSuccess ignore\n");
			return;
		}
		
		// The AFI byte itself is not passed here; the reader fetches it through readStatus.
		if (afiValue != 0) { // if write AFI in progress
			ScannerHandler.log.log("NF4Scanner.write AFI\n");
			reader.sendCommand(134);
		}
		else {

			// Returns before touching the reader when no posting mode is on and no write is
			// pending.
			if(!epcPostingEnabled && !userDataPostingEnabled && ndefData == null &&
					(userDataToWrite == null || userDataToWrite.length() == 0)) {
				
				sendText("CSN and UserData are set to OFF, so nothing posted");
				return;
			}
			
			if(userDataToWrite != null && userDataToWrite.length() > 0) {
				
				ScannerHandler.log.log("NF4Scanner.try to write user data to tag\n");
				reader.writeUserData(userDataBlock, userDataToWrite);
				userDataToWrite = "";
			}
			else if (ndefData != null) {
				
				// NDEF writes are attempted only for tag states 3, 1 and 4. In the unsupported
				// branch, ndefData stays set, so the same check repeats on the next search.
				if(reader.getTag().getState() == 3 ||
						reader.getTag().getState() == 1 ||
						reader.getTag().getState() == 4) {
					
					ScannerHandler.log.logf("NF4Scanner.try to write NDEF to tag, isWriteNDEFWithCheck %b\n", writeWithCheck);
					ScannerHandler.log.logBytes(ndefData);
					ScannerHandler.log.log("\n");
					reader.writeTagData(userDataBlock, ndefData, writeWithCheck);
					writeWithCheck = false;
					ndefData = null;
				}
				else {
					showMessage("NDEF writing not supported!");
					ScannerHandler.log.log("NDEF writing not supported!\n");
				}
			}
			else if (userDataPostingFormat.equals(ScannerConstants.ndefModes[4])) { // NDEF

				// Reading NDEF additionally accepts tag state 7.
				if(reader.getTag().getState() == 3 ||
						reader.getTag().getState() == 1 ||
						reader.getTag().getState() == 4 ||
						reader.getTag().getState() == 7
						) {

					showProgress(true, "Reading NDEF data...");
					ScannerHandler.log.log("NF4Scanner.try to read only NDEF data \n");
					
					reader.readNdefMessage();
				}
				else {
					showMessage("NDEF reading not supported!");
					ScannerHandler.log.log("NDEF reading not supported!\n");
				}
			}
			else if (userDataPostingEnabled) {
				
				showProgress(true, "Reading user data...");
					
				ScannerHandler.log.logf("NF2Scanner.try to read UD size %d\n", userDataSize);
				reader.readUserData(userDataSize);
			}
			else if (epcPostingEnabled) {
				
				// This branch applies when the format is dataModes[7] and the tag carries a name.
				// For the three listed card types, a per-type preference (default true) picks PAC
				// or CSN; any other card type posts the PAC.
				if(epcPostingFormat.equals(ScannerConstants.dataModes[7]) && tag != null && tag.getName() != null) {
					
					if(tag.cardType == -124) { // HID iClass
		            	if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean ("prefered_data_type_hid_iclass", true)) {
		            		processTagAsGetPac(tag);
		            	}
		            	else {
		            		if(tag.getSerialNumber() != null) {
		            			processTagAsGetCsn(tag);
		            		}
		            		else {
		            			ScannerHandler.log.log("NF4Scanner.processUnableToGetTagID1\n");
		            			processUnableToGetTagID();
		            		}
		            	}
					}
		            else if(tag.cardType == 76) { // ioProx
		            	if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean ("prefered_data_type_ioprox", true)) {
		            		processTagAsGetPac(tag);
		            	}
		            	else {
		            		if(tag.getSerialNumber() != null) {
		            			processTagAsGetCsn(tag);
		            		}
		            		else {
		            			ScannerHandler.log.log("NF4Scanner.processUnableToGetTagID2\n");
		            			processUnableToGetTagID();
		            		}
		            	}
					}
		            else if(tag.cardType == 73) { // HID Prox
		            	if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean ("prefered_data_type_hid_prox", true)) {
		            		processTagAsGetPac(tag);
		            	}
		            	else {
		            		if(tag.getSerialNumber() != null) {
		            			processTagAsGetCsn(tag);
		            		}
		            		else {
		            			ScannerHandler.log.log("NF4Scanner.processUnableToGetTagID3\n");
		            			processUnableToGetTagID();
		            		}
		            	}
					}
		            else {
		            	processTagAsGetPac(tag);
		            }
				}
				else {
					// For other formats, a serial number is required. Listed card types with PAC
					// preferred post the name if present. Without a name, the user sees a message:
					// a missing PAC profile for tag.lastSector bits if the tag is not writable, or
					// an empty badge number otherwise. Unlisted card types post the CSN.
					if(tag != null && tag.getSerialNumber() != null) {
						
						if(tag.cardType == -124) { // HID iClass
			            	if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean ("prefered_data_type_hid_iclass", true)) {
			            		
				            	if(tag.getName() != null)
		            				processTagAsGetPac(tag);
				            	else {
				            		if(!tag.isWritable) {
				            			showMessage("PAC Profile for " + tag.lastSector
				            					+ "-bit not found.\nPlease tap OK, enter the card value then tap SET PAC PROFILE");
				            		}
				            		else {
				            			processUnableToGetBadgeNumber("HID iClass");
				            		}
				            	}
			            	}
			            	else {
			            		if(tag.getSerialNumber() != null) {
			            			processTagAsGetCsn(tag);
			            		}
			            		else {
			            			ScannerHandler.log.log("NF4Scanner.processUnableToGetTagID4\n");
			            			processUnableToGetTagID();
			            		}
			            	}
						}
			            else if(tag.cardType == 76) { // ioProx
			            	if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean ("prefered_data_type_ioprox", true)) {
			            		
				            	if(tag.getName() != null)
		            				processTagAsGetPac(tag);
				            	else {
				            		if(!tag.isWritable) {
				            			showMessage("PAC Profile for " + tag.lastSector
				            					+ "-bit not found.\nPlease tap OK, enter the card value then tap SET PAC PROFILE");
				            		}
				            		else {
				            			processUnableToGetBadgeNumber("ioProx");
				            		}
				            	}
	
			            	}
			            	else {
			            		if(tag.getSerialNumber() != null) {
			            			processTagAsGetCsn(tag);
			            		}
			            		else {
			            			ScannerHandler.log.log("NF4Scanner.processUnableToGetTagID5\n");
			            			processUnableToGetTagID();
			            		}
			            	}
						}
			            else if(tag.cardType == 73) { // HID Prox
			            	if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean ("prefered_data_type_hid_prox", true)) {
			            		
				            	if(tag.getName() != null)
		            				processTagAsGetPac(tag);
				            	else {
				            		if(!tag.isWritable) {
				            			showMessage("PAC Profile for " + tag.lastSector
				            					+ "-bit not found.\nPlease tap OK, enter the card value then tap SET PAC PROFILE");
				            		}
				            		else {
				            			processUnableToGetBadgeNumber("HID Prox");
				            		}
				            	}
			            	}
			            	else {
			            		if(tag.getSerialNumber() != null) {
			            			processTagAsGetCsn(tag);
			            		}
			            		else {
			            			ScannerHandler.log.log("NF4Scanner.processUnableToGetTagID6\n");
			            			processUnableToGetTagID();
			            		}
			            	}
						}
			            else {
			            	processTagAsGetCsn(tag);
			            }
					}
					else {
						ScannerHandler.log.log("NF4Scanner.processUnableToGetTagID7\n");
						processUnableToGetTagID();
					}
				}
			
			}
		}
			
	}
	
    /**
     * When idBitCount is positive, the serial number is trimmed to that many bits from
     * idBitCountSide before formatting; otherwise it is formatted whole, in both cases using the
     * configured byte order.
     */
    private void processTagAsGetCsn(BasicTag tag) {
    	
    	ScannerHandler.log.log("NF4Scanner.processTagAsGetCSN\n");
    	if(settings.idBitCount > 0) {
        	tagIdResult = formatEpcTidDataWithBitCount(
            		tag.getSerialNumber(), epcPostingFormat, settings.byteOrderFormat,
            		settings.idBitCount, settings.idBitCountSide);
        }
        else {
        	tagIdResult = formatEpcTidData(
            	tag.getSerialNumber(), epcPostingFormat, settings.byteOrderFormat);
        }
    	
    	postData(tagIdResult);
    }

    /**
     * Every caller checks that getName() is non-null before calling this. A name of "-1" marks a
     * PAC read that failed.
     */
    private void processTagAsGetPac(BasicTag tag) {
    	
    	ScannerHandler.log.log("NF4Scanner.processTagAsGetPAC\n");
    	if(tag.getName().equals("-1")) {
    		ScannerHandler.log.log("NF4Scanner.can't read PACS\n");
    		sendText("Unable to get PACS");
    	}
    	else {
    		ScannerHandler.log.log("NF4Scanner.Post PACS\n");
    		// When nf4FacPost is set and a tag ID exists, the ID is placed before the PAC name in
    		// one posted string.
    		if(settings.nf4FacPost && tag.getTagId() != null)
    			postData(tag.getTagId() + tag.getName());
    		else
    			postData(tag.getName());
    	}
    	
    }
	
	/**
	 * Stops any earlier timer before scheduling, so at most one timeout is pending. A fresh Timer
	 * is created each time because stopConfigTimer cancels the old one, and a cancelled Timer
	 * cannot schedule again.
	 */
	protected synchronized void startConfigTimer(final int delay) {
		
		ScannerHandler.log.log("Scanner.startNF4ConfigTimer\n");

		stopConfigTimer();

		configTimerTask = new TimerTask() {

			@Override
			public void run() {
				// Clears the static fields before the timeout is handled, so a later
				// stopConfigTimer finds nothing left to cancel. A task that a newer one replaced
				// does nothing.
				synchronized (Nf4Scanner.this) {
					if (configTimerTask != this) {
						return;
					}
					stopConfigTimer();
				}
				// Runs on the Timer's own thread, outside the lock.
				onSetupTimeout();
			}
		};

		configTimer = new java.util.Timer();
		configTimer.schedule(configTimerTask, delay);		
	}    
	
	/**
	 * Cancelling the Timer as well as the task ends the Timer's background thread. With nothing
	 * scheduled, the method only logs.
	 */
	protected synchronized void stopConfigTimer() {
		ScannerHandler.log.log("ScannerNF4.stopNF4ConfigTimer\n");

		if (configTimerTask != null) {
			configTimerTask.cancel();
			configTimerTask = null;
		}
		
		if(configTimer != null) {
			configTimer.cancel();
			configTimer = null;
		}
	}
	
	/**
	 * Runs when setup has not finished within the timer delay: it tells the user, drops the
	 * connection and closes the configuration stage.
	 */
	private void onSetupTimeout() {
		sendTextCommand("Something went wrong.\nNF4 scanner setup stage not finished.\n" + "Please try to connect scanner again");

		sendDisconnectMessage();
		finishConfig();
	}
	
	

    /**
     * Clears queued commands and sets retryCount to 3, which disconnect checks before resending
     * the last frame. If a reader job is running, setup is deferred through pendingRestart until
     * that job reports in writeKeySlot. The facility-ID read parameters come from preferences,
     * defaulting to start 2 and count 8.
     */
    @Override
    public void startConfig() {
    	ScannerHandler.log.log("NF4Scanner.startConfig\n");
    	
    	super.startConfig();

        commands.clear();

        retryCount = 3;

        reader.setAutoMode(settings.autoFlag);
        reader.setShowTechInfo(settings.showTechInfo);
        
        int serviceType = settings.bleServiceType;
        ScannerHandler.log.logf("NF4Scanner.startConfig BleServiceType %d\n", serviceType);

        if(serviceType == 6) {
        	hashMode = true;
        }
        else {
        	hashMode = false;
        }
        
        if(reader.reader != null && reader.reader.isJobActive()) {
        	pendingRestart = true; 
        }
        else
        	retrySetup();

        
        tagTypes = FrameBuilder.getTagTypeCount();
        // Get the number of enabled tag types
        enabledTagTypes = FrameBuilder.countActiveTags(this.context);
        
        int nfcFacIdStart = PreferenceManager.getDefaultSharedPreferences(this.context).getInt ("nf4_fac_id_start", 2);
        int nfcFacIdCount = PreferenceManager.getDefaultSharedPreferences(this.context).getInt ("nf4_fac_id_count", 8);
        
        reader.setFacReadParams(settings.nf4FacPost, nfcFacIdStart, nfcFacIdCount);
        ScannerHandler.log.logf("NF4Scanner.startConfig tagTypes %d, enabledTagTypes %d\n", tagTypes, enabledTagTypes);
    }

    /**
     * The 8000 ms config timer is restarted only when the setup command was actually sent; if
     * sendCommand returns false, no timeout is armed.
     */
    private void  retrySetup() {
    	stopResponseTimer();
        if (reader.sendCommand(101)) { // scanner setup
        	stopConfigTimer();
        	startConfigTimer(8000);
        }    	
    }
    
	/**
	 * Returns false without scheduling when there is no reader or a job is active. Otherwise it
	 * posts the search command on the main looper after settings.maxDelay ms and returns true,
	 * meaning only that the search was scheduled.
	 */
	public boolean startTagSearching() {
		
		ScannerHandler.log.log("NF4Scanner.startTagSearching\n");
		
		if(reader == null || reader.reader == null || reader.reader.isJobActive()) {
			return false;
		}
		
		// Passes forceFlag to the reader, matching processSearchTagSuccess, which ignores results
		// while forceFlag is set.
		reader.ignoreSearchTag = forceFlag;	
		
		int delay = settings.maxDelay;
		
		ScannerHandler.log.logf("NF4Scanner.startTagSearching delay %d\n", delay);
		
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {

		    @Override
		    public void run() {
		        reader.sendCommand(132); // search tag
		    }
		}, delay); // Search delay
		
		return true;
	}
    
    /**
     * A nonzero value is written by the next successful tag search; 0 means no AFI write is
     * pending.
     */
    public void setAfi(byte afi) {
    	
        ScannerHandler.log.logf("NF4writeAFI: 0x%X\n", afi);
        afiValue = afi;
    }
    
    /**
     * The data and block are kept until the next successful tag search, where
     * processSearchTagSuccess issues the write.
     */
    public void setUserDataToWrite(String postingMode, String userData, int block) {
		
        ScannerHandler.log.logf("NF4writeUserData: %s (%d)\n", userData, userData.length());
        userDataToWrite = userData;
        userDataBlock = block;
	}

	@Override
	protected void onNoResponse() {
		ScannerHandler.log.log("NF4Scanner.noResponse\n");
		reader.noResponse(lastCommand);
	}

	/**
	 * After the base parser accepts a packet, any lastPacket of at least 2 characters goes to the
	 * reader as bytes, and the buffers and lastPacket are cleared for the next frame.
	 */
	@Override
	protected boolean parsePacket(GrowableBuffer packet) {

		boolean result = super.parsePacket(packet);
		
		if(!licensed)
			ScannerHandler.log.logf("NF4Scanner.parsePacket: %B [m_isPostData=%B]\n", result, "Unlicensed SDM.");
		else
			ScannerHandler.log.logf("NF4Scanner.parsePacket: %B [m_isPostData=%B]\n", result, dataPending);

		if(result) {
			stopResponseTimer();
			if(!licensed)
				ScannerHandler.log.logf("NF4Scanner.processCommandResponse: LastCmdSent=%d m_strTrueData %s\n", lastCommand, "Unlicensed SDM.");
			else {
				ScannerHandler.log.logBytes(outputBuffer.toByteArray());
				ScannerHandler.log.logBytes(lastPacket.getBytes());
				ScannerHandler.log.logf("NF4Scanner.processCommandResponse: LastCmdSent=%d m_strTrueData %s\n", lastCommand, lastPacket);
			}
			
			if(lastPacket.length() >= 2) {
				ScannerHandler.log.log("NF4Scanner.parsePacket length >= 2\n");
				reader.newData(lastPacket.getBytes());
				outputBuffer.reset();
				inputBuffer.reset();
				lastPacket = "";
			}
			else {
				// A complete packet shorter than 2 characters, for example "A", returns false and
				// leaves the buffers untouched.
				return false;
			}	

		}
		
		return result;		
	}

    /**
     * Command responses take the same path as any other packet.
     */
    @Override
    protected boolean processCommandResponse(GrowableBuffer packet) {
		return parsePacket(packet);
    }
	
	/**
	 * Stopping the timer here keeps a pending setup timeout from firing after resources are
	 * released.
	 */
	@Override
	public void releaseResource() {
		super.releaseResource();
		stopConfigTimer();
	}

	@Override
	public void showMessage(String message) {

		ScannerHandler.log.logf("NF4Scanner.showMessage: %s\n", message);

		showToast(message);
	}
	
    /**
     * Receives each finished reader job as a command code and a result, with 1 meaning success and
     * 0 failure in every branch. The command checks are independent ifs. Every call, whatever the
     * command, ends by either rerunning a deferred setup or trying to start the next tag search.
     */
    @Override
    public void writeKeySlot(int command, int result) {
    	
    	ScannerHandler.log.logf("NF4Scanner.jobDone: %d=%d\n", command, result);
    	
    	if (command == 132) {
    		if(result == 0) {
    			ScannerHandler.log.log("JOB_SEARCH_TAG failed\n");
    		}
    		else if (result == 1) {
    			processSearchTagSuccess(reader.getTag());
    			
    			// In auto mode, the reader is sent the stop-search command after a result is
    			// handled; a forced search is left running.
    			if(settings.autoFlag && !forceFlag) {
    				if(reader != null) {
    					reader.sendCommand(112); // stop search tag
    				}
    			}
    		}
    	}
		if (command == 102) {
			showProgress(false, null);
			if(result == 0) {
				ScannerHandler.log.log("Task TASK_GET_USER_DATA failed\n");

				// Even on failure, any partial hex the tag already holds is posted, but only when
				// licensed.
				String userData = reader.getTag().getDataHex();
				
				if(userData != null && userData.length() > 0) {
					showToast("Full user data not received but get a portion of user data");
					
					if(licensed) {
						postUserData(userData);
					}
				}
				else {
					showToast("Get user data failed");
				}
			}
			else if(result == 4) {
				showToast("Can't read user data (Unable to read tag info blocks)");
			}
			else if(result == 6) {
				showToast("Sorry\nCan't read user data for this tag type");
			}
			else if (result == 1) {
				String userData = reader.getTag().getDataHex();
				if(userData != null) {
					postUserData(userData);
					
					if(settings.autoFlag) {
						if(reader != null) {
							reader.sendCommand(112);
						}
					}
				}
			}
		}

		if (command == 103) {
			showProgress(false, null);
			if(result == 0) {
				ScannerHandler.log.log("Task JOB_READ_NDEF_DATA failed\n");
				
				showToast("Get user data failed");
			}
			else if(result == 4) {
				showToast("Can't read NDEF (Unable to read tag info blocks)");
			}
			else if(result == 6) {
				showToast("Sorry\nCan't read NDEF for this tag type");
			}
			else if (result == 1) {
				String userData = reader.getTag().getDataHex();
				
				if(userData != null) {
					postUserData(userData);
					
					if(settings.autoFlag) {
						if(reader != null) {
							reader.sendCommand(112);
						}
					}
				}
			}
		}
		
		if (command == 101) {
			
			ScannerHandler.log.log("Task JOB_SCANNER_SETUP\n");
			
			// A failed setup hides progress but does not call setupFinished, so the config timer
			// keeps running and can still fire onSetupTimeout.
			if(result == 0) {
				showProgress(false, null);
				ScannerHandler.log.log("Task JOB_SCANNER_SETUP failed\n");
			}
			else {
				// In hash mode, setup completes only after the read-hash job reports, since
				// setupFinished is called under command 133.
				if(hashMode) {
					reader.sendCommand(133); // read hash
				}
				else
					setupFinished();
			}
		}

		if (command == 133) {
			
			ScannerHandler.log.log("Task JOB_READ_HASH\n");
			
			setupFinished();
		}

		// Each write command sets its status text to failure, changes it only on result 1, and
		// always reports it through sendTextCmd204. The listener codes differ from the command
		// codes: 130 reports as 129, and 131 as 130.
		if (command == 129) {
			
			showProgress(false, null);
			String txcStatusText = "User Data write failed";
			
			if(result == 0) {
				ScannerHandler.log.log("Task JOB_WRITE_USER_DATA failed\n");
				showToast("Write user data failed");
				notifyListener(129, 0, "Write user data failed");
			}
			else if (result == -13) {
				showToast("Can't write data on Tag. Tag is locked");
				notifyListener(129, 0, "Can't write data on Tag. Tag is locked");
			}
			else if (result == 4) {
				showToast("Can't write data on Tag. Unable to read tag info");
				notifyListener(129, 0, "Can't write data on Tag. Unable to read tag info");
			}
			else if(result == 6) {
				showToast("Sorry\nCan't write user data for this tag type");
			}
			else if (result == 1) {
					showToast("Data was written successfully...");
					notifyListener(129, 1, "Data was written successfully...");
				txcStatusText = "User Data write success";
			}
			
			sendTextCmd204(txcStatusText);
		}

		if (command == 130) {
			showProgress(false, null);
			String txcStatusText = "NDEF write failed";
			
			if(result == 0) {
				ScannerHandler.log.log("Task JOB_WRITE_NDEF_DATA failed\n");
				showToast("Write NDEF data failed");
				notifyListener(129, 0, "Write NDEF data failed");
			}
			else if (result == -13) {
				ScannerHandler.log.log("Task JOB_WRITE_NDEF_DATA Tag is locked\n");
				showToast("Can't write data on Tag. Tag is locked");
				notifyListener(129, 0, "Can't write data on Tag. Tag is locked");
			}
			else if (result == 4) {
				showToast("Can't write data on Tag. Unable to read tag info");
				notifyListener(129, 0, "Can't write data on Tag. Unable to read tag info");
			}
			else if(result == 6) {
				showToast("Sorry\nCan't write NDEF for this tag type");
			}		
			else if (result == 1) {
				ScannerHandler.log.log("Task JOB_WRITE_NDEF_DATA Data (NDEF) was written successfully\n");
				showToast("Data (NDEF) was written successfully");
				txcStatusText = "NDEF write success";
				notifyListener(129, 1, "Data (NDEF) was written successfully");
			}
			
			sendTextCmd204(txcStatusText);
		}
		
		if (command == 131) {
			showProgress(false, null);
			String txcStatusText = "NDEF write failed";
			
			if(result == 0) {
				ScannerHandler.log.log("Task JOB_WRITE_NDEF_DATA_WITH_READ_CHECK failed\n");
				showToast("Write NDEF data with read check failed");
				notifyListener(130, 0, "Write NDEF data with read check failed");
			}
			else if (result == -13) {
				showToast("Can't write data on Tag. Tag is locked");
				notifyListener(130, 0, "Can't write data on Tag. Tag is locked");
			}
			else if (result == 4) {
				showToast("Can't write data on Tag. Unable to read tag info");
				notifyListener(130, 0, "Can't write data on Tag. Unable to read tag info");
			}
			else if(result == 6) {
				showToast("Sorry\nCan't write NDEF for this tag type");
			}			
			else if (result == 1) {
					showToast("Data (NDEF) was written successfully with read check...");
					notifyListener(130, 1,
							"Data (NDEF) was written successfully with read check...");
				txcStatusText = "NDEF write success";
			}
			
			sendTextCmd204(txcStatusText);
		}
		
		// Consumes a restart deferred by startConfig, once the active job has ended.
		if(pendingRestart) {
			pendingRestart = false;
			retrySetup();
		}
		else
			startTagSearching();
	}

	/**
	 * Posts the received text unchanged; the licensed flag only changes what is logged.
	 */
	@Override
	public void showError(String data) {
		
		if(!licensed)
			ScannerHandler.log.logf("NF4Scanner.newCSN: %s\n", "Unlicensed SDM.");
		else
			ScannerHandler.log.logf("NF4Scanner.newCSN: %s\n", data);
		
		postData(data);
	}

	@Override
	public void signalReady() {
		sendReset();
	}

	/**
	 * The stored mode is what getDeviceId returns later.
	 */
	@Override
	public void showStatus(String data) {
		
		settings.scannerWorkingMode = data;
		notifyError(data);	
	}

	/**
	 * Keeps the text up to 32 characters past the last dot. For example, a dot at index 5 gives
	 * substring(0, 38). The text must hold at least 32 characters after that dot, or substring
	 * throws. A dot at index 0 is skipped by the pos > 0 check.
	 */
	@Override
	public void showWarning(String data) {
		
		ScannerHandler.log.logf("NF4Scanner.processHash %s\n", data);
		String clearHash = null;
		
		if (hashMode && data.contains(".")) {
			
			int pos = data.lastIndexOf(".");
			
			if(pos > 0) {
				clearHash = data.substring(0, pos + 33);
				
				if(settings.showTechInfo)
					showToast("Hash (" + clearHash + ")");
				
				ScannerHandler.log.logf("NF4Scanner.processHash clear hash %s\n", clearHash);
				
				notifyListener(118, -1, clearHash);
			}
		}
	}

	/**
	 * The command code is recorded before the raw frame is sent, and the frame is kept so
	 * disconnect can resend it with the same code.
	 */
	@Override
	public void sendData(byte[] buffer, int command) {
		sendCommand(command);
        sendRawData(buffer);
        lastPacket2 = buffer;
	}

	@Override
	public void showInfo(String text) {
		notifyListener(183, -1, text);
	}

	/**
	 * Lets the reader fetch the AFI value that setAfi stored.
	 */
	@Override
	public byte readStatus() {
		
		return afiValue;
	}

	/**
	 * Uses the same sendTextCommand path as the retry dialogs, so the message reaches the user as
	 * a question.
	 */
	@Override
	public void showDebug(String message) {
		
		ScannerHandler.log.logf("NF2Scanner.showConformationMessage: %s\n", message);
		
		sendTextCommand(message);
	}

	@Override
	public void logInfo(String message) {
		showToast(String.format("Reader Information:\n%s", message));
		
		notifyListener(111, -1, message);
	}

	/**
	 * busy true sends AFI response 0, and false sends 1. The stored AFI is then cleared so the
	 * next search does not write it again.
	 */
	@Override
	public void setBusy(boolean busy) {
		
		if(busy)
			sendWriteAfiResponse(0);
		else
			sendWriteAfiResponse(1);
		
		afiValue = 0;
	}

	/**
	 * Keeps a clone of the message, so later changes to the caller's array do not change what is
	 * written at the next tag search; the write is issued without a read check.
	 */
	@Override
	public void writeBlock(String label, byte[] data, int block) {
		
		ScannerHandler.log.logf("NF4writeNDEFMessage: %s (%d)\n", Arrays.toString(data), data.length);

        userDataBlock = block;
        ndefData = data.clone();
	}

	/**
	 * Same as writeBlock, but it sets writeWithCheck, so the reader is asked to verify the write
	 * by reading it back.
	 */
	@Override
	public void readBlock(String label, byte[] data, int block) {
		
		ScannerHandler.log.logf("NF4writeNDEFMessageWithReadCheck: %s (%d)\n", Arrays.toString(data), data.length);
		
		ndefData = data.clone();
		userDataBlock = block;
        writeWithCheck = true;	
	}

	@Override
	public String getDeviceId() {
		
		ScannerHandler.log.logf("getScannerWorkingModeFromDB: %s\n", settings.scannerWorkingMode);
		return settings.scannerWorkingMode;
	}

	/**
	 * Runs the base no-response handling first. While retryCount is positive and a frame has been
	 * sent, it clears stale input and resends that frame with lastCommand; otherwise it drops the
	 * link and reconnects.
	 */
	@Override
	public void disconnect() {
		
		super.onNoResponse();
		
		if(retryCount > 0 && lastPacket2 != null) {
		
			resetUserData();
			sendData(lastPacket2, lastCommand);
		}
		else {
			ScannerHandler.log.log("NF4Scanner.noResponse disconnect and try to connect if auto reconnect\n");
			sendDisconnectAndReconnect();
		}
	}

    /**
     * Empties the input and output state so the reply to a resent frame is not appended to
     * leftover bytes.
     */
    private void resetUserData() {
    	clearInput();
    	lastPacket = "";
    	outputBuffer.reset();
    }
}
