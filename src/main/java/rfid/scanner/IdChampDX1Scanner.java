/*
 * Drives a reader through numbered commands whose bytes come from commandTable or are built in
 * sendCommand. startConfig sends command 14 and queues 13, 1 and 4. Each reply reaches
 * processCommandResponse, which acts according to lastCommand and then sends the next queued
 * command, or calls finishConfig when none is left. Tag reads reach parsePacket: two-character
 * replies are status codes, while other packets trigger a write armed by writeUserData or
 * writeAnimalTag, start a multi-page user-data read, or are posted directly. The fields state,
 * commands, readPage, currentPage and latestData carry each operation across these calls.
 */
package rfid.scanner;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;


public class IdChampDX1Scanner extends RfidScanner {
	
	/**
	 * Codes 0 to 4 are the digits that setTypeDigit and setStatusDigit write into commands, and
	 * their order matches ScannerConstants.tagTypeNames, which tagTypeFor relies on.
	 */
	public static enum TagType {
		EM4100 (0),
		T55XX (1),
		FDXB_HDX (2),
		TIRIS (3),
		EM4205_EM4305 (4);

		private final byte code;
		TagType(int code) { this.code = (byte)code;}
		public int getCode() { return this.code;}
		
	}

	private String userData;
	
	String readerName = "idChampDX1";
	
	protected int responseCode = 0;
	

	private int			writeFlag = 0;

	int currentPage  = 0;
	int readPage  = 0;
	/**
	 * Pages of user data per tag; parsePacket starts a page read only when this is above 1, and
	 * setUserDataSize keeps it at 17 or less.
	 */
	int userDataPages = 1;
	/**
	 * Keeps this default until startConfig copies in the code of the configured tag type;
	 * startConfig is the only place that sets tagType and tagTypeCode together.
	 */
	byte tagTypeCode = TagType.FDXB_HDX.code;
	String latestEpc = "";
	String latestData = "";
	String animalTag = "";


	/**
	 * Only the most recently scheduled task may act; startAnswerTimer and stopAnswerTimer replace
	 * or clear both fields while holding the instance lock.
	 */
	TimerTask answerTimerTask = null;
	Timer answerTimer = null;
	/**
	 * Holds PageEntry items built by preparePages; currentPage indexes into it while pages are
	 * written.
	 */
	ArrayList pages = null;
	protected boolean writingUserData = false;
	protected boolean writingAnimalTag = false;
	protected boolean firmwareRequested = false;

	Context context;
	TagType tagType;

	public IdChampDX1Scanner(String readerName, String address, ScannerConfig settings, int setup_mode, Context context)
	{
		super(readerName, address, settings, setup_mode);
		ScannerHandler.log.print("idChampDX1.idChampDX1Scanner scanner object created\n");
		this.context = context;
		this.setupMode = 32;
		actionByte = 0x0D;
		startByte = 0;
		tagType = TagType.TIRIS;
		pages = new ArrayList();
		ScannerHandler.log.print("idChampDX1.idChampDX1Scanner scanner object created END\n");

	}

	// Reader commands indexed by command id; empty entries are built when the command is sent
	protected static byte[][] commandTable = { {
		},
		{
			0x53, 0x54, 0x33, 0x0D },
		{
			0x4C, 0x54, 0x47, 0x0D },
		{
			0x52, 0x53, 0x44, 0x0D },
		{
			0x56, 0x45, 0x52, 0x0D },
		{
		},
		{
			0x52, 0x42, 0x30, 0x31, 0x0D },
		{
			0x53, 0x42, 0x31, 0x0D },
		{
			0x53, 0x42, 0x30, 0x0D },
		{
			0x52, 0x41, 0x54, 0x0D },
		{
		
		},
		{
			
		},

		{
		
		},
		{
			0x53, 0x44, 0x32, 0x0D
		},
		{
			0x0D

		}

	};

	/**
	 * Keeps each block that is non-empty and not "NULL" in any letter case, tagged with its index
	 * in the split array, so a skipped block leaves a gap in page numbers: blocks "ab", "null",
	 * "cd" give entries 0 and 2. A null array gives an empty list.
	 */
	private void preparePages (String [] tmp)
	{
		pages.clear();
		if(tmp != null){
			for ( int i = 0; i < tmp.length; i++ )
			{

				if ((tmp[i].length() > 0) && (!tmp[i].toUpperCase().equals("NULL"))  )
				{
					pages.add(new PageEntry(i, tmp[i]));
				}
			}

		}
		int sz = (tmp != null)? tmp.length:0;
		ScannerHandler.log.printf("idChampDX1.prepareTirisPages[%d -> %d]\n", sz, pages.size());

	}

	/**
	 * The texts line up with parseResponseCode results 0 to 5; -1, which marks a data packet, and
	 * any other value get the fallback text.
	 */
	private String responseMessage (int code)
	{
		switch(code)
		{
		case 0: return "Successful";
		case 1: return "Command not understood";
		case 2: return "Tag not present";
		case 3: return "Tag failure to Read/Write";
		case 4: return "Access to Block 0 not allowed";
		case 5: return "Page address invalid for this tag";
		}
		return "Unknown error";
	}

	/**
	 * Returns ceil(length / block) pieces, and only the last one can be shorter: 40 chars split by
	 * 16 give 16, 16 and 8. An empty string gives an empty array, and a null src throws
	 * NullPointerException.
	 */
	public static String[] splitIntoBlocks(String src, int block) {

		int len = (int) Math.ceil((double) src.length() / block);
		String[] retTokens = new String[len];
		int index;
		for (index = 0; index < len; ++index) {
			retTokens[index] = src.substring(index*block, Math.min(src.length(), (index+1)*block));
		}


		return retTokens;
	}

	/**
	 * Runs after a tag has been read while an animal-tag write is armed. onNoResponse checks for
	 * state 9 with lastCommand 10, and clearing the queue means only the write command goes out.
	 */
	private void writeAnimalTagLocal (){
		ScannerHandler.log.printf("idChampDX1.writeUserAnimalTagLocal: %s\n", animalTag);
		
		
		state = 9;
		commands.clear();
		sendCommand(10);
	}


	/**
	 * Compares the configured startFlag with tagTypeNames by index; a name that matches none of
	 * them falls back to TIRIS.
	 */
	private TagType tagTypeFor(ScanSettings2 tagType2) {
		TagType res = TagType.TIRIS;
		if (tagType2.startFlag.equals(ScannerConstants.tagTypeNames[0]))
			return TagType.EM4100;
		if (tagType2.startFlag.equals(ScannerConstants.tagTypeNames[1]))
			return TagType.T55XX;
		if (tagType2.startFlag.equals(ScannerConstants.tagTypeNames[2]))
			return TagType.FDXB_HDX;
		if (tagType2.startFlag.equals(ScannerConstants.tagTypeNames[3]))
			return TagType.TIRIS;
		if (tagType2.startFlag.equals(ScannerConstants.tagTypeNames[4]))
			return TagType.EM4205_EM4305;
		return res;
	}
	
	/**
	 * Returns -1 for anything other than the six status replies, and callers treat that as tag or
	 * page data.
	 */
	private int parseResponseCode(String res)
	{
		ScannerHandler.log.printf("idChampDX1.parseResponseCode: %s\n", res);
		  if(res.equals("OK")) return 0;
		  if (res.equals("?0")) return 1;
		  if (res.equals("?1")) return 2;
		  if (res.equals("?2")) return 3;
		  if (res.equals("?3")) return 4;
		  if (res.equals("?4")) return 5;
		  return -1;
	}



	/**
	 * In separate-post mode (separatorModes index 4), each page was already posted as it arrived,
	 * so only the other modes post the joined latestData here. In every mode, latestData is
	 * cleared and the progress display is hidden.
	 */
	void postUserData (){
		
		outputBuffer.reset();
		inputBuffer.reset();
		lastPacket  = "";

		if (!licensed) {
			ScannerHandler.log.printf("idChampDX1.postUserData[%s]: %s\n", delimiter, "Unlicensed SDM.");
		}
		else {
			ScannerHandler.log.printf("idChampDX1.postUserData[%s]: %s\n", delimiter, latestData);
		}

		
		if (!delimiter.equals(ScannerConstants.separatorModes[4]))
			super.postData(latestData);
		
		latestData = "";
		showProgress(false, null);
	}

	/**
	 * Sends one page read now and queues userDataPages - 2 more, which makes userDataPages - 1
	 * reads in all. They start after page 1, because parsePacket sets readPage to 1 first. With 3
	 * pages, one read is sent and one queued, covering pages 2 and 3.
	 */
	public void prepareReadUserData() {
		ScannerHandler.log.print("idChampDX1.prepareReadUD\n");
		writingUserData  = false;
		writingAnimalTag = false;
        // State 8 is the value that lets startAnswerTimer restart this read.
        state = 8;
  		for (int i = 2; i < userDataPages; i++) {
			queueCommand(6);
        }
		sendCommand(6);
	}

	/**
	 * Only logs; page reading is driven by prepareReadUserData.
	 */
	public void readUserData(int iOffset, int iLength, String iValueType) {
		ScannerHandler.log.printf("idChampDX1.readUserData: iOffset:%d iLength:%d\n", iOffset, iLength);
	}

	@Override
	public void startConfig() {
		ScannerHandler.log.print("idChampDX1.startConfig\n");
		super.startConfig();
		this.retryCount = 3;
		writingUserData  = false;
		writingAnimalTag = false;
		tagType = tagTypeFor(settings);
		ScannerHandler.log.printf("idChampDX1. getTagType: %d\n", tagType.code);
		tagTypeCode = tagType.code;


		// FDX-B/HDX tags post no user data and TIRIS tags post no EPC; other types keep both
		// settings as the base left them.
		if(tagTypeCode == TagType.FDXB_HDX.code) {
			userDataPostingEnabled = false;
		}else if(tagTypeCode == TagType.TIRIS.code){
			epcPostingEnabled = false;
			
		}

		// Command 14 goes out first, and 13, 1 and 4 follow one at a time as
		// processCommandResponse handles each reply. An error status from 14 is not reported.
		queueCommand(13);
		queueCommand(1);
		queueCommand(4);
		sendCommand(14);
	}


	/**
	 * Fires once, 300 ms after scheduling: the task stops its own timer before acting, so the
	 * fixed-rate repeat never runs. The identity check drops a task that was cancelled or replaced
	 * after it was queued. Only commands 8 and 6 do anything, restarting a page read or a page
	 * write.
	 */
	protected synchronized void startAnswerTimer(final int command) {
		ScannerHandler.log.print("idChampDX1.startAnswerTimer\n");
		stopAnswerTimer();
		answerTimerTask = new TimerTask() {
			@Override
			public void run() {
				synchronized (IdChampDX1Scanner.this) {
					if (answerTimerTask != this)
						return;
					IdChampDX1Scanner.this.stopAnswerTimer();
					switch (command) {

					case 8:
						prepareReadUserData();
						break;
					case 6:
						writeUserDataPages();
						break;
				
					default:
						break;

					}
				}
			}
		};
		answerTimer = new Timer();
		answerTimer.scheduleAtFixedRate(answerTimerTask, 300, (long)300);
	}

	protected synchronized void stopAnswerTimer() {
		ScannerHandler.log.print("idChampDX1.stopAnswerTimer\n");
		if (answerTimerTask != null) {
			answerTimerTask.cancel();
			answerTimerTask = null;
		}
		if (answerTimer != null) {
			answerTimer.cancel();
			answerTimer = null;
		}
	}

	/**
	 * Only arms the write; writeAnimalTagLocal sends it when parsePacket next sees a tag. The
	 * status argument is not used.
	 */
	public void writeAnimalTag(String nData, int status) {
		ScannerHandler.log.printf("idChampDX1.writeNDX %s\n", nData);
		animalTag = nData;
		showToast("Write Animal tag:\n"+nData);
		writingAnimalTag = true;
		commands.clear();
	}
	
	/**
	 * When the retries run out during a page write or an animal-tag write, the progress display is
	 * hidden and the armed flag cleared before the base handling runs.
	 */
	@Override
	protected void onNoResponse() {
		ScannerHandler.log.print("idChampDX1.noResponse\n");
		if ((state == 6) && (lastCommand == 5) && (retryCount == 0)) {
			showProgress(false, null);
			writingUserData  = false;
		}
		if ((state == 9) && (lastCommand == 10) && (retryCount == 0)) {
			showProgress(false, null);
			writingAnimalTag = false;
		}
	
		super.onNoResponse();
	}

	/**
	 * Splits the data into 16-character pages and arms the write, which parsePacket starts when
	 * the next tag is read; status is kept in writeFlag.
	 */
	public void writeUserData(String nData, int status) {
		ScannerHandler.log.printf("idChampDX1.writeUserData\n%s\n",nData);
		userData = nData;
		preparePages(splitIntoBlocks(userData, 16));
		writeFlag = status;
		writingUserData = true;
		commands.clear();
	}

	/**
	 * The first page write is sent now and n - 1 more are queued; currentPage, reset to 0, chooses
	 * the page that each write command carries. With no pages, the listener gets event 129 with
	 * status 0.
	 */
	public void writeUserDataPages() {
		int n = 0;
		if ((pages!= null)&&(pages.size() > 0))
		{
			n  = pages.size();
			ScannerHandler.log.printf("idChampDX1.writeUserData[pages: %d]: %s\n", n, userData);
			state = 6;
			commands.clear();

			
			currentPage = 0;
			if (n > 1)
			 for (int i = 1; i < n; i++) {
				queueCommand(5);
			}
			if (n > 0)
				sendCommand(5);
		}

		if (n == 0) {
			showToast("Could not write User Data: no data to write");
			notifyListener(129, 0, "Could not write User Data: no data to write");
		}

	}

	@Override
	protected boolean parsePacket(GrowableBuffer buffer) {
		boolean res = super.parsePacket(buffer);
		ScannerHandler.log.printf("idChampDX1.parsePacket: %B [m_isPostData=%B]\n", res, dataPending);

		if (res) {

			// A two-character packet that parses as a status code is consumed and reported as
			// found. One that does not parse skips every branch below and is also returned as
			// found.
			if(lastPacket.length() == 2) {
				int iter = parseResponseCode(lastPacket);
				if (iter >= 0) {
					ScannerHandler.log.printf("idChampDX1.parsePacket.isResponse: %d m_bWriteUserData=%B m_bWriteAnimalTag=%B\n", iter, writingUserData , writingAnimalTag);
					outputBuffer.reset();
					inputBuffer.reset();
					lastPacket = "";
					return res;
				}
			} else {
			// A tag read while a write is armed identifies the target tag: its id is kept in
			// latestEpc and latestData, the flag is cleared, and the write starts.
			if (writingUserData) {
				String strTemp = RfidScanner.convertUserData(lastPacket, userDataPostingFormat);
				ScannerHandler.log.printf("idChampDX1.parsePacket. found tag to write: %s\n", strTemp);

				latestEpc = lastPacket;
				latestData = latestEpc;
				outputBuffer.reset();

				lastPacket = "";
				writingUserData = false;

				writeUserDataPages();
			}
			else
				if (writingAnimalTag){
					String strTemp;
					strTemp = RfidScanner.convertUserData(lastPacket, userDataPostingFormat);
					ScannerHandler.log.printf("idChampDX1.parsePacket. found tag to write animal tag: %s\n", strTemp);

					latestEpc = lastPacket;
					latestData = latestEpc;
					outputBuffer.reset();

					lastPacket = "";
					writingAnimalTag = false;
					writeAnimalTagLocal();
				}else
				if ((userDataPostingEnabled)&&(userDataPages > 1)) {

				// For multi-page user data, the tag id is stored converted to the posting format.
				// In separate-post mode, while data is pending, it is posted at once as the first
				// item.
				latestEpc = lastPacket;
				latestData = RfidScanner.convertUserData(latestEpc, userDataPostingFormat);
				
				if (!licensed) {
					ScannerHandler.log.printf("detected UD: %s\n", "Unlicensed SDM.");
				}
				else{				
					ScannerHandler.log.printf("detected UD: %s\n", latestData);
				}
				
				if ((delimiter.equals(ScannerConstants.separatorModes[4]))&&
							(lastPacket.length() > 0)&&dataPending){
					super.postData(latestData);	
					latestData = "";
				}
				if (!licensed) {
					ScannerHandler.log.printf("idChampDX1.parsePacket. m_strLatestEPC_ud= %s\n", "Unlicensed SDM.");
				}
				else{				
					ScannerHandler.log.printf("idChampDX1.parsePacket. m_strLatestEPC_ud= %s\n", latestEpc);
				}
				
				// readPage 1 counts the tag id as page 1, so the read below starts at page 2. If
				// another operation's state is set, the read waits 300 ms through
				// startAnswerTimer, which acts only for states 8 and 6; with state 0 it starts at
				// once.
				readPage = 1;
				outputBuffer.reset();
				inputBuffer.reset();
				lastPacket  = "";
				commands.clear();
            	if(dataPending) {
					if (state != 0)
						startAnswerTimer(state);
					else
						prepareReadUserData();
            		showProgress(true, "Reading tag...");

            	}
			
			}else {
					// A plain tag read is posted in the posting format, but only while data is
					// pending.
					latestData = latestEpc = lastPacket;
					if (!licensed) {
						ScannerHandler.log.printf("idChampDX1.parsePacket. m_strLatestEPC= %s\n", "Unlicensed SDM.");
					}
					else{
						ScannerHandler.log.printf("idChampDX1.parsePacket. m_strLatestEPC= %s\n", latestEpc);
					}

					outputBuffer.reset();
					lastPacket = "";
					if (dataPending){
						super.postData(RfidScanner.convertUserData(latestData, userDataPostingFormat));
						latestData = "";
					}
				}
			// Tag packets handled above are reported to the caller as not found.
			res = false;
			}
		}

		return res;
	}

	@Override
	protected boolean processCommandResponse(GrowableBuffer buffer) {
		// The base result is ignored and the reply is extracted again with the base parsePacket.
		// responseCode starts at -1, so a reply that is not a status code counts as data.
		super.processCommandResponse(buffer);
		ScannerHandler.log.printf("idChampDX1.processCommandResponse: LastCmdSent=%d\n", lastCommand);
		boolean res = false;
		responseCode = -1;
		res = super.parsePacket(buffer);
		if (res) {
			if (lastPacket.length() == 2) {
				responseCode = parseResponseCode(lastPacket);
				// Any failed status is sent out as text, except after command 14.
				if ((responseCode != 0)&&(lastCommand != 14))
					sendTextCommand(String.format("Reader returned error: %s", responseMessage(responseCode)));
			}

			if (!licensed) {
				ScannerHandler.log.printf("idChampDX1.processCommandResponse:parsePacket.res=%B ResponseCode:%d[%s]  data[l=%d]:%s\n", 
						res, responseCode, responseMessage(responseCode), lastPacket.length(), "Unlicensed SDM.");
			}
			else{
				ScannerHandler.log.printf("idChampDX1.processCommandResponse:parsePacket.res=%B ResponseCode:%d[%s]  data[l=%d]:%s\n", 
						res, responseCode, responseMessage(responseCode), lastPacket.length(), lastPacket);
			}

			switch (lastCommand) {
			case 6: // read user data page
				ScannerHandler.log.printf("idChampDX1. READ_BLOCK:Page=%d Res=%d\n", readPage, responseCode);
				// A data reply is appended after the delimiter, or posted at once in separate-post
				// mode. res false holds the queue until this page's status reply arrives.
				if (responseCode == -1) {
					String strTemp = RfidScanner.convertUserData(lastPacket, this.userDataPostingFormat);
					if ((latestData.length() > 0)&&(!delimiter.equals(ScannerConstants.separatorModes[4])))
						strTemp = delimiter +strTemp;
					latestData += strTemp;
					if (!licensed) {
						ScannerHandler.log.printf("detected UD: %s\n", "Unlicensed SDM.");
					}
					else{
						ScannerHandler.log.printf("detected UD: %s\n", latestData);
					}
					if (delimiter.equals(ScannerConstants.separatorModes[4])){
						super.postData(latestData);			
						outputBuffer.reset();
						lastPacket = "";
						latestData = "";	
					}

					res = false;
				} else if(responseCode > 0) {
					// An error status stops the read and drops the queue and the gathered data; a
					// 0 status instead advances readPage, so the next queued read asks for the
					// following page.
					ScannerHandler.log.printf("idChampDX1.error read page:%d. Stop to read.\n", responseCode);
					readPage = 0;
					commands.clear();
					latestData = "";
					res = true;
				}else
					ScannerHandler.log.printf("idChampDX1. Page=%d\n",++readPage);

				// With 3 pages, readPage goes from 1 to 2 to 3 on the two OK replies, and then the
				// joined data is posted.
				if (readPage == userDataPages){
					ScannerHandler.log.print("idChampDX1.last part data received\n");
					postUserData();
					readPage = 0;
					res = true;
					latestData = "";	
				}
				break;

			case 10: // write animal tag

				if (responseCode == 0){
					showToast("HDX written OK");
					notifyListener(129, 1, "HDX written OK");
				}
				else {
					String tmp = "Could not write HDX: "+ responseMessage(responseCode);
					showToast(tmp);
					notifyListener(129, 0, tmp);
				}
				break;

			case 5: // write user data page
				// Each OK moves currentPage on, so the next queued write sends the next page, and
				// success is reported only after the last one. A failure drops the remaining
				// writes.
				if (responseCode == 0) {
					currentPage++;
					
					if (pages != null)
					  ScannerHandler.log.printf("idChampDX1.processCommandResponse: iCurrentPage:%d [%d]\n", currentPage, pages.size());
					if (currentPage == pages.size())
					{
						showToast("User Data written OK");	
						notifyListener(129, 1, "User Data written OK");
					}
					
				} else {
					commands.clear();
					String tmp = "Could not write User Data: "+ responseMessage(responseCode);
					showToast(tmp);
					notifyListener(129, 0, tmp);
				}
				break;
			case 4: // firmware version
				
				// The version is shown only while firmwareRequested is set, and the flag is
				// cleared after one display.
				if (firmwareRequested) {
						showToast(String.format("FIRMWARE VERSION: %s", lastPacket));
						firmwareRequested = false;
				}
				break;
			}
			// Only a finished step moves the queue on, and configuration finishes when no command
			// is left.
			if (res) {
				int cmd = getNextCommand();
				if (cmd > -1) {
					sendCommand(cmd);
				} else {
					super.finishConfig();
				}
			}

		}
		ScannerHandler.log.printf("idChampDX1.processCommandResponse: return %B\n", res);
		return res;
	}

	
	@Override
	protected void sendCommand (int cmd){
		ScannerHandler.log.printf("idChampDX1.sendCommand: %d\n",cmd);
		// responseCode is reset before every command. Commands 1, 13 and 6 rewrite bytes of the
		// shared static commandTable rows, while 10 and 5 build new arrays.
		responseCode = 0;
		super.sendCommand(cmd);	
		switch (cmd) {
		case 1:
			setTypeDigit(tagTypeCode);
			sendRawData(IdChampDX1Scanner.commandTable[1]);
			break;
		case 13:
			setStatusDigit(tagTypeCode);
			sendRawData(IdChampDX1Scanner.commandTable[13]);
			break;
		case 10:	
			sendRawData(makeWriteAnimalTagCommand(animalTag));
			break;

		case 6:
			// readPage + 1 is the page requested: readPage 1 asks for page 02.
			sendRawData(makeReadPageCommand((byte)(readPage+1)));

			break;	
		case 5:
			// Only the TIRIS tag type produces write bytes; for any other type makeWriteCommand
			// returns null.
			sendRawData(this.makeWriteCommand(tagType));

			break;

		default:
			sendRawData(IdChampDX1Scanner.commandTable[cmd]);
		}
	}

	/**
	 * Text that is not a number keeps the previous size. Values above 17 fall back to 1, so "20"
	 * gives 1, while zero and negative numbers are kept as parsed.
	 */
	@Override
	void setUserDataSize(String nSize){
		ScannerHandler.log.printf("idChampDX1.setUserDataSizePages: %s\n", nSize);
		try {
			userDataPages = Integer.parseInt(nSize);
			ScannerHandler.log.printf("idChampDX1.user data size in pages: %d\n", userDataPages);
		} catch (NumberFormatException e) {
			// keep the previous size
		}
		if(userDataPages > 17)
			userDataPages = 1;
	}
	
	/**
	 * Writes the tag type code as an ASCII digit, 0x30 + code (code 3 gives 0x33), into byte 2 of
	 * row 13. commandTable is static, so every instance sees the change.
	 */
	void setStatusDigit(byte tDigit) {
		commandTable[13][2] = (byte)(0x30+tDigit);
	}
	
	/**
	 * Writes the page as two uppercase hex digits into bytes 2 and 3 of the shared row 6 (page 10
	 * gives "0A") and returns that row itself, not a copy.
	 */
	protected byte[] makeReadPageCommand(byte page) {
		String h = String.format("%02X", page);
		commandTable[6][2] = (byte) h.charAt(0);
		commandTable[6][3] = (byte) h.charAt(1);
		return commandTable[6];
	}

	/**
	 * Same digit rule as setStatusDigit, applied to byte 2 of the shared row 1.
	 */
	void setTypeDigit(byte tDigit) {
		commandTable[1][2] = (byte)(0x30+tDigit);
	}

	/**
	 * page is the 0-based block index from preparePages, and the write command sends page + 1.
	 */
	class PageEntry {
		int page;
		String text;

		public PageEntry(int page, String text) {
			this.page = page;
			this.text = text;

		}
	}
	/**
	 * Builds a 21-byte frame: two fixed bytes, page + 1 as two hex digits, up to 16 text bytes
	 * from index 4, 0x30 padding through index 19, and 0x0D at index 20. A page-2 entry with text
	 * "AB" gives digits "03", data at 4 and 5, and padding from 6. currentPage must be below
	 * pages.size(), or get throws IndexOutOfBoundsException.
	 */
	protected byte[] makeWriteCurrentPageCommand() {
		byte[] res = null;
		String ds = "";
		PageEntry entry = (PageEntry) pages.get(currentPage);
		if ((entry != null)&&(entry.text != null)) {
			ScannerHandler.log.print(String.format("idChampDX1.makeWriteCurrentPageCommandTIRIS:\n[%d]%s\n", entry.page,entry.text));
			byte[] data = entry.text.getBytes();
			int dsize = (data.length > 16) ? 16 : data.length;
			String page = String.format("%02X", entry.page+1);
			res = new byte[21];
			res[0] = (byte) 0x57;
			res[1] = (byte) 0x42;
			res[2] = (byte) page.charAt(0);
			res[3] = (byte) page.charAt(1);
			System.arraycopy(data, 0, res, 4, dsize);

			for (int i = 4+dsize; i < 20; i++) {
				res[i] = (byte) 0x30;
			}

			res[20] = (byte) 0x0D;
			// The UTF-8 string is built only for the log.
			try {
				ds = new String(res, "UTF-8");

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			ScannerHandler.log.print(String.format("idChampDX1.makeWriteCurrentPageCommandTIRIS formatted:\n%s\n", ds));
		}
		return res;
	}

	protected byte[] makeWriteCommand(TagType tagType) {
		byte[] res = null;
		if (tagType.getCode() == TagType.TIRIS.getCode()) {
			res = makeWriteCurrentPageCommand();
		}
		return res;
	}
	/**
	 * The frame length is the tag's character count plus four: three fixed bytes, the tag bytes
	 * from index 3, and 0x0D last, so "123" gives 7 bytes. The copy takes length() bytes, which
	 * matches the encoded bytes only when each character encodes to one byte.
	 */
	protected byte[] makeWriteAnimalTagCommand(String animalTag1) {
		String ds = "";
		byte[] res = new byte[animalTag1.length() + 4];
		res[0] = (byte) 0x57;
		res[1] = (byte) 0x41;
		res[2] = (byte) 0x54;
		System.arraycopy(animalTag1.getBytes(), 0, res, 3, animalTag1.length());
		res[res.length-1] = (byte) 0x0D;
		try {
			ds = new String(res, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			ds = "null";
		}
		ScannerHandler.log.print(String.format("idChampDX1.makeWriteNDXCommand:%s\n", ds));

		return res;
	}
}
