/*
 * Builds one scanner driver for a device and routes the app's calls to it. The constructor turns
 * the device name into a type number through detectScannerType, an ordered chain of static name
 * tests where the first match wins. If the name gives 0, it falls back on the service id. It then
 * builds the driver class for that number and keeps the number the driver reports. Generic calls
 * go straight to the driver, while most model-specific calls switch on that stored number and
 * cast, ignoring or only logging types they don't list. startConfig copies a ScanSettings2 into
 * the driver's settings and picks a soft or full config from what changed, whereas applyConfig
 * pushes a smaller set and starts reading.
 */
package rfid.scanner;

import android.content.Context;

import java.util.ArrayList;

import nfc.config.Rs4ContactlessConfig;
import logging.Logger2;

/**
 * Wraps one ScannerBase chosen from the device name and forwards port calls to it. Type-specific
 * calls are dispatched on scannerType.
 */
public class ScannerHandler implements ScannerPort {
	/**
	 * Static, so every handler and every static helper share one logger. Each constructor replaces
	 * it with the logger passed in, and resolveScannerType, even when called statically through
	 * isRfidScanner, writes to whichever logger was set last.
	 */
	public static Logger2 log = new Logger2();
	/**
	 * Assigned exactly once, in the constructor, always to a newly created driver, so after
	 * construction it is never null.
	 */
	ScannerBase scanner = null;
	/**
	 * Starts at -1. The constructor overwrites it twice: first with the number resolved from name
	 * and id, then with getScannerType() of the created driver. Every type switch below tests that
	 * second value.
	 */
	int scannerType = -1;
	Context context = null;

	/**
	 * Works in three steps: resolve a type number from the name and the id, construct the matching
	 * driver class with the same address, name, actions and port, then adopt the type the driver
	 * reports. The port value is passed to every driver and also decides directParsing.
	 */
	public ScannerHandler(String address, String name, String deviceId, ScannerConfig actions, int port, Logger2 logger, Context context,
			int id) {

		log = logger;
		log.printf("\nscanners lib ver: %s\n", "2.33");
		this.context = context;

		// Port 2 turns on direct parsing, which changes name detection. The compact-handset test
		// for type 3 is skipped, and the two late direct-parsing tests can yield 41 or 21 instead.
		// Example: "Scanfob-p100" gives type 3 on any other port but 41 on port 2, because no
		// earlier test claims it.
		boolean directParsing = port == 2;

		log.print("createScanner\n");
		// Name detection comes first; resolveScannerType only consults id when the name yields 0.
		scannerType = resolveScannerType(name, directParsing, id);

		log.printf("***** Scanner type: %d [%s] %s ****** [service type: %d]\n",
				scannerType, address, name, id);

		// Each case builds the driver class for one resolved number; cases 23, 31, 32, 37 and 104
		// also receive the Android Context. Any number without a case, such as 0, falls to the
		// default.
		switch (scannerType) {
			case 1: // KDC200/KDC300
				scanner = new KDC200Scanner(address, name, actions, port);
				break;

			case 2: // Restock
				scanner = new RestockScanner(address, name, actions, port);
				break;

			case 3:
				scanner = new ScanfobScanner(address, name, actions, port);
				break;

			case 4:
				scanner = new Fs900Scanner(address, name, actions, port);
				break;

			case 5:
				scanner = new IdBlueScanner(address, name, actions, port);
				break;

			case 6:
				scanner = new UhfScanner(address, name, actions, port);
				break;

			case 7:
				scanner = new HfScanner(address, name, actions, port);
				break;

			case 8:
				scanner = new IP30Scanner(address, name, actions, port);
				break;

			case 9:
				scanner = new WaveTrendScanner(address, name, actions, port);
				break;

			case 10:
				scanner = new Digiweigh101Scanner(address, name, actions, port);
				break;

			case 11:
				scanner = new Digiweigh102Scanner(address, name, actions, port);
				break;

			case 12:
				scanner = new Primescales101Scanner(address, name, actions, port);
				break;

			case 13:
				scanner = new IRuntScanner(address, name, actions, port);
				break;

			case 14:
				scanner = new RuntasaurusScanner(address, name, actions, port);
				break;

			case 15:
				scanner = new Chs7Scanner(address, name, actions, port);
				break;

			case 16:
				scanner = new Scanfob2DiScanner(address, name, actions, port);
				break;

			case 17:
				scanner = new Uhf1128Scanner(address, name, actions, port);
				break;

			case 18:
				scanner = new Uhf1153Scanner(address, name, actions, port);
				break;

			case 19:
				scanner = new VWandScanner(address, name, actions, port);
				break;

			case 20:
				scanner = new QidScanner(address, name, actions, port);
				break;

			case 21:
				scanner = new BleScanner(address, name, actions, port);
				break;

			case 22:
				scanner = new U1862Scanner(address, name, actions, port);
				break;

			case 23:
				scanner = new RS4Scanner(address, name, actions, port, context);
				break;

			case 24:
				scanner = new EucaScanner(address, name, actions, port);
				break;

			case 25:
				scanner = new Cs3070Scanner(address, name, actions, port);
				break;

			case 26:
				scanner = new Scanfob4000iScanner(address, name, actions, port);
				break;

			case 27:
				scanner = new Scanfob2002iScanner(address, name, actions, port);
				break;

			case 28:
				scanner = new LaserchampScanner(address, name, actions, port);
				break;

			case 29:
				scanner = new DistoLeicaScanner(address, name, actions, port);
				break;

			case 30:
				scanner = new GpsScanner(address, name, actions, port);
				break;

			case 31:
				scanner = new NF2Scanner(address, name, actions, port, this.context);
				break;

			case 32:
				scanner = new IdChampDX1Scanner(address, name, actions, port, this.context);
				break;

			case 33:
				scanner = new BlueSnapRtsScanner(address, name, actions, port);
				break;

			case 35:
				scanner = new ITagScanner(address, name, actions, port);
				break;

			case 36:
				scanner = new Nf3Scanner(address, name, actions, port);
				break;

			case 37:
				scanner = new Nf4Scanner(address, name, actions, port, this.context);
				break;

			case 38:
				scanner = new Eub4Scanner(address, name, actions, port);
				break;

			case 238:
				scanner = new Eub4TruConnectResetScanner(address, name, actions, port);
				break;

			case 39:
				scanner = new EziWeighScalesScanner(address, name, actions, port);
				break;

			case 40:
				scanner = new PosiTectorScanner(address, name, actions, port);
				break;

			case 41:
				scanner = new Px20Scanner(address, name, actions, port);
				break;

			case 100:
				scanner = new WiSnapScanner(address, name, actions, port);
				break;

			case 104:
				scanner = new BlueSnapSetupScanner(address, name, actions, port, context);
				break;

			case 105:
				scanner = new CFRu5109Scanner(address, name, actions, port);
				break;

			case 106:
				scanner = new Cfru5000Scanner(address, name, actions, port);
				break;

			case 107:
				scanner = new CFRu5102Scanner(address, name, actions, port);
				break;

			case 108:
				scanner = new CFRu5202Scanner(address, name, actions, port);
				break;

			case 102:
				scanner = new CFRu5103Scanner(address, name, actions, port);
				break;

			case 103:
				scanner = new CFRu5106Scanner(address, name, actions, port);
				break;

			// Type 0 (name not recognised and no id fallback) and any number without a case here
			// get the base ScannerBase.
			default:
				scanner = new ScannerBase(address, name, actions, port);
				break;
		}

		// From here on the handler dispatches on the number the driver reports rather than on the
		// resolved one. A driver class that reports another number therefore moves every switch
		// below to that number's branch.
		scannerType = scanner.getScannerType();
	}

	@Override
	public void start() {
		if (scanner != null) {
			scanner.clearInput();
			scanner.releaseResource();
		}
	}

	@Override
	public void stop() {
		if (scanner == null)
			return;
		scanner.startConfig();
	}

	@Override
	public void setMode(int startByte) {
		scanner.startByte = startByte;
		log.printf("***** ScannerHandler.setStartByte[type=%d]: %d\n", scanner.setupMode, startByte);
	}

	@Override
	public void setTimeout(int actionByte) {
		scanner.actionByte = actionByte;
		log.printf("***** ScannerHandler.setActionByte[type=%d]: %d\n", scanner.setupMode, actionByte);
	}

	@Override
	public void write(GrowableBuffer output) {
		if (scanner == null)
			return;
		scanner.attachData(output);
	}

	@Override
	public void read(GrowableBuffer input) {
		if (scanner == null)
			return;
		scanner.onAttachData(input);
	}

	@Override
	public void setEnabled(boolean rawMode) {
		if (scanner == null)
			return;
		scanner.setRawMode(rawMode);
	}

	@Override
	public String getName() {
		return scanner.address;
	}

	/** The address the scanner posts its packets under. */
	public String getAddress() {
		return scanner.name;
	}

	@Override
	public boolean isReady() {
		if (scanner == null)
			return false;
		return scanner.parseBuffer();
	}

	@Override
	public GrowableBuffer readBuffer() {
		if (scanner == null)
			return null;
		return scanner.getOutputBuffer();
	}

	/**
	 * The value is stored through the driver's setLastData; nothing happens without a driver.
	 */
	public void setAddress(String address) {
		if (scanner != null)
			scanner.setLastData(address);
	}

	/**
	 * Opens the logger for deviceId only when doLog is true and the logger is not already open.
	 * Passing false neither closes nor queries the logger, so the second log line then reports
	 * false whatever the logger's real state.
	 */
	public void setLogging(boolean doLog, String deviceId) {
		log.printf("ScannerHandler:Logging: %B (%s)\n", doLog, deviceId);
		boolean isOpened = false;
		if (doLog) {
			isOpened = log.isOpened();
			if (!isOpened)
				isOpened = log.open(deviceId, true);
		}
		log.printf("ScannerHandler:gLogger.isOpened() result=%B\n", isOpened);
	}

	/**
	 * Writes both flags into settings before any model call, so a later startConfig compares
	 * against them. Example: after setScanOptions(true, false, x), a startConfig on a configured
	 * driver with constantRead true, autoFlag false and every other compared field unchanged takes
	 * the soft path. Only types 6, 7 and 29 receive moveToTag, and only 6 and 7 receive beepStart;
	 * unlisted types get just the settings change.
	 */
	public void setScanOptions(boolean autoPosting, boolean beepStart, boolean moveToTag) {
		if (scanner == null)
			return;
		// The auto-posting and beep-start flags are stored in constantRead and autoFlag, the same
		// fields startConfig compares for a soft config.
		scanner.settings.constantRead = autoPosting;
		scanner.settings.autoFlag = beepStart;
		switch (scannerType) {
			case 6:
				((UhfScanner) scanner).setConstantRead(autoPosting, beepStart, moveToTag);
				break;

			case 7:
				((HfScanner) scanner).setConstantRead(autoPosting, beepStart, moveToTag);
				break;

			case 29:
				((DistoLeicaScanner) scanner).setConstantRead(autoPosting, moveToTag);
				break;

			// Types 16, 21, 26, 27 and 41 all go through the ScanfobScanner setter, so each of
			// their driver classes must be a ScanfobScanner or the cast throws ClassCastException.
			case 16:
			case 21:
			case 26:
			case 27:
			case 41:
				((ScanfobScanner) scanner).setConstantRead(autoPosting);
				break;

			case 20:
				((QidScanner) scanner).setConstantMode(autoPosting);
				break;

			case 22:
				((U1862Scanner) scanner).setCMode(autoPosting);
				break;

			default:
				break;
		}
	}

	/**
	 * Only type 4 reacts, by sending its stop-search command, the same call startConfig makes for
	 * that type.
	 */
	public void finishConnect() {
		if (scanner == null)
			return;
		if (scannerType == 4)
			((Fs900Scanner) scanner).sendStopSearch();
	}

	/**
	 * Logs the type and address, then leaves the disconnect steps to the driver.
	 */
	public void startDisconnect() {
		if (scanner == null)
			return;
		log.printf("***** ScannerHandler.startDisconnect [type:%d] Address:%s\n",
				scannerType, scanner.address);
		scanner.startDisconnect();
	}

	/**
	 * The order matters. First it decides soft or full config from the values held before this
	 * call. Then it copies the options into settings, then pushes model-specific values, and
	 * finally runs the chosen config. The comparison must precede the copy: after the copy every
	 * compared field would equal options and every reconfigure would look soft.
	 */
	public void startConfig(ScanSettings2 options) {
		if (scanner == null)
			return;

		log.printf("ScannerHandler.StartConfig[scanner:%d]\n", scannerType);
		log.printf("ScannerHandler.StartConfig_1: isFirstConfig=%B, bSoftConfig=%B]\n", !scanner.configured, false);
		// Starts as a full config. An unconfigured driver skips the whole comparison block, so its
		// first config is always full.
		boolean bSoftConfig = false;
		// A soft config is possible only after the first config and only if none of the compared
		// fields changed. Fields left out of the comparison (epcPostingFormat, pcPostingFormat,
		// crcPostingFormat, separator, utidPostingFormat, userDataPostingFormat and others) are
		// still copied below but never force a full config.
		if (scanner.configured) {
			// Strings are compared with equals, numbers and flags with ==. Example: on a
			// configured driver where only epcPostingFormat changed, every test here holds and
			// bSoftConfig becomes true. If timeoutSeconds went from 10 to 20, the chain fails and
			// a full config runs.
			if (scanner.settings.constantRead == options.constantRead
					&& scanner.settings.rssiPost == options.rssiPost
					&& scanner.settings.startFlagType == options.startFlagType
					&& scanner.settings.stopFlagType == options.stopFlagType
					&& scanner.settings.timeoutSeconds == options.timeoutSeconds
					&& scanner.settings.startFlag.equals(options.startFlag)
					&& scanner.settings.userDataSize.equals(options.userDataSize)
					&& scanner.settings.modeText.equals(options.modeText)
					&& scanner.settings.delimiter.equals(options.delimiter)
					&& scanner.settings.autoFlag == options.autoFlag
					&& scanner.settings.sendAck == options.sendAck
					&& scanner.settings.autoClearBatch == options.autoClearBatch
					&& scanner.settings.rs4BleMode == options.rs4BleMode
					&& scanner.settings.maxLength == options.maxLength
					&& scanner.settings.rs4CredentialFormat.equals(options.rs4CredentialFormat)
					&& scanner.settings.scanMode == options.scanMode
					&& scanner.settings.scanCount == options.scanCount
					&& scanner.settings.keyboardFlag == options.keyboardFlag
					&& scanner.settings.maxDelay == options.maxDelay) {
				bSoftConfig = true;
			}
			log.printf("ScannerHandler.StartConfig_2: isFirstConfig=%B, bSoftConfig=%B]\n", !scanner.configured, bSoftConfig);
			// This check runs after the general one and can only switch soft on. For type 32, a
			// changed scanMode or timeoutSeconds with the same startFlag still gives a soft
			// config.
			if (scannerType == 32 &&
					scanner.settings.startFlag.equals(options.startFlag)) {
				// DX1 needs only an unchanged start flag for a soft config
				bSoftConfig = true;
			}
		}

		log.printf("ScannerHandler.StartConfig_3: isFirstConfig=%B, bSoftConfig=%B]\n", !scanner.configured, bSoftConfig);
		// Every field is copied whichever path was chosen, including ones no comparison looks at,
		// such as showBattery, setupTime, packetTimerMs and watchDogTimer. startByte and
		// actionByte are not part of this copy; only the type 0 and 23 branch below sets them.
		scanner.settings.constantRead = options.constantRead;
		scanner.settings.rssiPost = options.rssiPost;
		scanner.settings.showBattery = options.showBattery;
		scanner.settings.startFlagType = options.startFlagType;
		scanner.settings.stopFlagType = options.stopFlagType;
		scanner.settings.timeoutSeconds = options.timeoutSeconds;
		scanner.settings.startFlag = options.startFlag;
		scanner.settings.epcPostingFormat = options.epcPostingFormat;
		scanner.settings.pcPostingFormat = options.pcPostingFormat;
		scanner.settings.crcPostingFormat = options.crcPostingFormat;
		scanner.settings.separator = options.separator;
		scanner.settings.utidPostingFormat = options.utidPostingFormat;
		scanner.settings.userDataPostingFormat = options.userDataPostingFormat;
		scanner.settings.userDataSize = options.userDataSize;
		scanner.settings.writeIdFormat = options.writeIdFormat;
		scanner.settings.modeText = options.modeText;
		scanner.settings.delimiter = options.delimiter;
		scanner.settings.autoFlag = options.autoFlag;
		scanner.settings.sendAck = options.sendAck;
		scanner.settings.autoClearBatch = options.autoClearBatch;
		scanner.settings.setupTime = options.setupTime;
		scanner.settings.packetTimerMs = options.packetTimerMs;
		scanner.settings.rawModeFlag = options.rawModeFlag;
		scanner.settings.rs4BleMode = options.rs4BleMode;
		scanner.settings.maxLength = options.maxLength;
		scanner.settings.rs4CredentialFormat = options.rs4CredentialFormat;
		scanner.settings.byteOrderFormat = options.byteOrderFormat;
		scanner.settings.fixedNumberDigits = options.fixedNumberDigits;
		scanner.settings.scanMode = options.scanMode;
		scanner.settings.scanCount = options.scanCount;
		scanner.settings.watchDogTimer = options.watchDogTimer;
		scanner.settings.bleServiceType = options.bleServiceType;
		scanner.settings.idBitCount = options.idBitCount;
		scanner.settings.nf4FacPost = options.nf4FacPost;
		scanner.settings.group = options.group;
		scanner.settings.scannerWorkingMode = options.scannerWorkingMode;
		scanner.settings.idBitCountSide = options.idBitCountSide;
		scanner.settings.showTechInfo = options.showTechInfo;
		scanner.settings.keyboardFlag = options.keyboardFlag;
		scanner.settings.maxDelay = options.maxDelay;

		// RFID scanners reuse the generic option fields for their own meaning: rssiPost is RSSI
		// posting, constantRead is constant read, the start and stop flag types are vibrate duration
		// and beep volume, and the text fields carry posting formats, user data size and
		// delimiter.
		if(scanner instanceof RfidScanner) {
			((RfidScanner)scanner).setRssiPost(options.rssiPost);
			((RfidScanner)scanner).setConstantRead(options.constantRead);
			((RfidScanner)scanner).setVibrateDuration(options.startFlagType);
			((RfidScanner)scanner).setBeepVolume(options.stopFlagType);
			((RfidScanner)scanner).setEpcPostingFormat(options.epcPostingFormat);
			((RfidScanner)scanner).setPcPostingFormat(options.pcPostingFormat);
			((RfidScanner)scanner).setCrcPostingFormat(options.crcPostingFormat);
			((RfidScanner)scanner).setTidPostingFormat(options.separator);
			((RfidScanner)scanner).setUtidPostingFormat(options.utidPostingFormat);
			((RfidScanner)scanner).setUserDataPostingFormat(options.userDataPostingFormat);
			((RfidScanner)scanner).setWriteIdFormat(options.writeIdFormat);
			((RfidScanner)scanner).setUserDataSize(options.userDataSize);
			((RfidScanner)scanner).setDelimiter(options.delimiter);

			((RfidScanner)scanner).setBeepDuration(options.maxDelay);
			((RfidScanner)scanner).setBeepDuration(options.timeoutSeconds);
		}
		// Batch mode is driven by the sendAck, autoClearBatch and setupTime option fields.
		if(scanner instanceof ScanfobScanner) {
			((ScanfobScanner)scanner).setBatchMode(options.sendAck,
					options.autoClearBatch, options.setupTime);
		}

		// Model-specific steps run after the settings copy, so they can read the new values back
		// from scanner.settings, as types 6 and 7 do for autoFlag and maxLength.
		switch (scannerType) {
			case 4:
				((Fs900Scanner) scanner).sendStopSearch();
				break;

			// Types 0 and 23 keep the direct-mode start and action bytes in two places: the driver
			// fields that getStartByte and getActionByte return, and its settings. An RS4Scanner
			// also receives them through setDirectModeBytes. For other types, setMode and
			// setTimeout are the only calls here that change these bytes.
			case 0:
			case 23:
				log.printf("ScannerHandler.StartConfig[scanner:%d] StartByte=%d ActionByte=%d\n",
						scannerType, options.startByte, options.actionByte);

				scanner.startByte = options.startByte;
				scanner.actionByte = options.actionByte;
				scanner.settings.startByte = options.startByte;
				scanner.settings.actionByte = options.actionByte;

				if (scanner instanceof RS4Scanner)
					((RS4Scanner) scanner).setDirectModeBytes(options.startByte, options.actionByte);
				break;

			// autoFlag and maxLength here are the values copied from options a few lines up, so
			// setBeep and setAutoOffCommand effectively receive options.autoFlag and
			// options.maxLength.
			case 6:
				((UhfScanner) scanner).setVibrateDuration(options.startFlagType);
				((UhfScanner) scanner).setBeepVolume(options.stopFlagType);
				((UhfScanner) scanner).setBeep(scanner.settings.autoFlag);
				((UhfScanner) scanner).setAutoOffCommand(scanner.settings.maxLength);
				break;

			// Type 7 takes its ISO mode from startFlag, the same field the soft-config test
			// compares.
			case 7:
				((HfScanner) scanner).setTidPostingFormat(options.separator);
				((HfScanner) scanner).setUtidPostingFormat(options.utidPostingFormat);
				((UhfScanner) scanner).setVibrateDuration(options.startFlagType);
				((UhfScanner) scanner).setBeepVolume(options.stopFlagType);
				((HfScanner) scanner).setIsoMode(scanner.settings.startFlag);
				((HfScanner) scanner).setBeep(scanner.settings.autoFlag);
				((HfScanner) scanner).setAutoOffCommand(scanner.settings.maxLength);
				break;

			default:
				break;
		} // switch
		// Both startSoftConfig and startConfig see the settings written above; only the choice
		// between them depends on the earlier comparison.
		if (bSoftConfig) {
			scanner.startSoftConfig();
		} else {
			scanner.startConfig();
		}
	}

	/**
	 * Unlike startConfig, it stores only constantRead, separator and modeText in settings, never
	 * chooses between soft and full config, and ends by starting the read or search of types that
	 * have one. RFID posting formats go to the driver's setters but are not written into settings
	 * here.
	 */
	public void applyConfig(ScanSettings2 options) {
		if (scanner == null)
			return;

		scanner.settings.constantRead = options.constantRead;
		scanner.settings.separator = options.separator;
		scanner.settings.modeText = options.modeText;

		if(scanner instanceof RfidScanner) {
			((RfidScanner)scanner).setConstantRead(options.constantRead);
			((RfidScanner)scanner).setEpcPostingFormat(options.epcPostingFormat);
			((RfidScanner)scanner).setPcPostingFormat(options.pcPostingFormat);
			((RfidScanner)scanner).setCrcPostingFormat(options.crcPostingFormat);
			((RfidScanner)scanner).setTidPostingFormat(options.separator);
			((RfidScanner)scanner).setUtidPostingFormat(options.utidPostingFormat);
			((RfidScanner)scanner).setUserDataPostingFormat(options.userDataPostingFormat);
			((RfidScanner)scanner).setWriteIdFormat(options.writeIdFormat);
			((RfidScanner)scanner).setDelimiter(options.delimiter);
		}

		// The modeText and constantRead tested below are the values copied from options at the top
		// of this method. Types not listed keep the copied values without starting anything.
		switch (scannerType) {
			case 4:
				// The mode text selects TID or EPC search by the first two entries of
				// ScannerConstants.idTypes. Any other value starts no search.
				if (scanner.settings.modeText.contentEquals(ScannerConstants.idTypes[1]))
					((Fs900Scanner) scanner).startSearchTid();
				else if (scanner.settings.modeText.contentEquals(ScannerConstants.idTypes[0]))
					((Fs900Scanner) scanner).startSearchEpc();
				break;

			case 6:
				((UhfScanner) scanner).sendStartTriggerUhf();
				break;

			case 17:
				((Uhf1128Scanner) scanner).sendStartTrigger();
				break;

			case 18:
				((Uhf1153Scanner) scanner).sendStartTrigger();
				break;

			case 7:
				((HfScanner) scanner).sendStartTriggerUhf();
				break;

			case 5:
				// Scanning is started only when constantRead (constant read) is on.
				if (scanner.settings.constantRead)
					((IdBlueScanner) scanner).sendStartScanning();
				break;

			case 37:
				((Nf4Scanner) scanner).startTagSearching();
				break;

			default:
				break;
		} // switch
	}

	/**
	 * This is the number the driver reported after construction, not the name-based one;
	 * getScannerTypeName turns it into a display name.
	 */
	public int getScannerType() {
		return scannerType;
	}

	/**
	 * Resetting starts a new batch through the driver's startBatch.
	 */
	public void reset(){
		if (scanner == null)
			return;
		scanner.startBatch();
	}

	/**
	 * Only ScanfobScanner drivers act, by entering config mode; every other type just gets the log
	 * line.
	 */
	public void syncCurrentTime(){
		if (scanner == null)
			return;

		log.printf("ScannerHandler.setCurrentTime[scanner:%d]\n", scannerType);
		if (scanner instanceof ScanfobScanner)
			scanner.enterConfigMode();	}

	/**
	 * Each listed type gets one action: a scan-mode toggle for the ScanfobScanner family, a scan
	 * for 20, a measurement for 29, a weight request for 39, or a tag read for 22. Other types
	 * ignore the call.
	 */
	public void resumeScanner() {
		if (scanner == null)
			return;

		switch (scannerType) {
			case 3:
			case 16:
			case 21:
			case 26:
			case 27:
			case 41:
				((ScanfobScanner) scanner).toggleScanMode();
				break;

			case 20:
				((QidScanner) scanner).startScan();
				break;

			case 29:
				((DistoLeicaScanner) scanner).measure();
				break;

			case 39:
				((EziWeighScalesScanner) scanner).requestWeight();
				break;

			case 22:
				((U1862Scanner) scanner).readTag();
				break;

			default:
				break;
		} // switch
	}

	/**
	 * The string means a kill command for types 6 and 7 and a lock command for type 23; other
	 * types drop it.
	 */
	public void sendCommand(String command) {
		if (scanner == null)
			return;

		switch (scannerType) {
			case 6:
				((UhfScanner) scanner).killTag(command);
				break;

			case 7:
				((HfScanner) scanner).killTag(command);
				break;

			case 23:
				((RS4Scanner) scanner).lockTag(command);
				break;
			default:
				break;
		}
	}

	/**
	 * The log line prints a fixed mask in place of pairingNumber. Only type 104 stores the remote
	 * address, pin, auto-connect and authentication flags; other types only log.
	 */
	public void setupBlueSnap(String rtsMac, String pairingNumber, boolean autoconnect, boolean security) {
		if (scanner == null)
			return;

		log.printf("***** ScannerHandler.BlueSnapSetup [type:%d] Address:%s remote_addr=%s pin=%s auto_connect=%B authen=%B\n",
				scannerType, scanner.address, rtsMac, "****", autoconnect, security);
		if(scannerType == 104) {
			((BlueSnapSetupScanner)scanner).setRemoteAddr(rtsMac);
			((BlueSnapSetupScanner)scanner).setPin(pairingNumber);
			((BlueSnapSetupScanner)scanner).setModeEnabled(autoconnect);
			((BlueSnapSetupScanner)scanner).setAuthEnabled(security);
		}
	}

	/**
	 * The flag is passed to the driver's setGenuine unchanged.
	 */
	public void setAllowRead(boolean canShow) {
		if (scanner == null)
			return;
		scanner.setGenuine(canShow);
	}

	/**
	 * Stored directly in the driver's dataPending field and echoed to the log.
	 */
	public void setPostingEnabled(boolean isPostData){
		if (scanner == null)
			return;
		scanner.dataPending = isPostData;
		log.printf("ScannerHandler.m_isPostData: %B\n", isPostData);
	}

	/**
	 * Forwarded to the driver's setActive.
	 */
	public void setLed(boolean isActive){
		if (scanner == null)
			return;

		scanner.setActive(isActive);
	}

	/**
	 * The flag lands in settings.showBattery, which startConfig also overwrites from
	 * options.showBattery, so a later startConfig replaces this value.
	 */
	public void setScanEnabled(boolean enabled) {
		if (scanner == null)
			return;

		scanner.settings.showBattery = enabled;
		// Handset scanners must be told explicitly that showBattery changed.
		if (scanner instanceof ScanfobScanner)
			((ScanfobScanner) scanner).setShowBatt();
	}

	/**
	 * The value is handed unchanged to the driver's setKeyboardMode.
	 */
	public void setPowerLevel(int powerLevel) {
		if (scanner == null)
			return;

		scanner.setKeyboardMode(powerLevel);
	}

	/**
	 * The value is handed unchanged to the driver's onConnectionChanged.
	 */
	public void setOption(int value) {
		if (scanner == null)
			return;

		scanner.onConnectionChanged(value);
	}

	/**
	 * Only type 24 acts on this; every other type ignores it.
	 */
	public void setRfEnabled(boolean isRfEnabled){
		if (scanner == null)
			return;

		switch(scannerType){
			case 24:
				((EucaScanner)scanner).setCModeLocal(isRfEnabled);
				break;
		}
	}

	/**
	 * -1 means no driver; otherwise the driver's own state field is returned.
	 */
	public int getState(){
		if (scanner == null)
			return -1;
		return scanner.state;
	}

	/**
	 * Returns the actionByte last written by setTimeout or by startConfig for types 0 and 23,
	 * logging it with the driver's setupMode.
	 */
	public int getActionByte() {
		int bActionByte = 13;
		if (scanner != null)
			bActionByte = scanner.actionByte;
		log.printf("ScannerHandler.getActionByte[type=%d]: %d\n", scanner.setupMode, bActionByte);
		return bActionByte;
	}

	/**
	 * Returns the startByte last written by setMode or by startConfig for types 0 and 23, logging
	 * it with the driver's setupMode.
	 */
	public int getStartByte() {
		int bStartByte = 0;
		if (scanner != null)
			bStartByte = scanner.startByte;
		log.printf("ScannerHandler.getStartByte[type=%d]: %d\n", scanner.setupMode, bStartByte);
		return bStartByte;
	}

	/**
	 * The answer comes from the driver's isConfigured and is logged with the handler's type.
	 */
	public boolean isConfigured() {
		if (scanner == null)
			return false;
		boolean genuineState = scanner.isConfigured();
		log.printf("Scanner.isConfigured [mScannerType: %d]: %B\n", scannerType, genuineState);
		return genuineState;
	}

	/**
	 * Only type 33 drives an RTS line and returns what setRtsLine reports; every other type
	 * returns false without touching the driver.
	 */
	public boolean checkBlock(int id, int state) {
		if (scanner == null)
			return false;

		boolean result = false;
		if (scannerType == 33)
			result = ((BlueSnapRtsScanner) scanner).setRtsLine(id, state);
		return result;
	}

	/**
	 * For RFID drivers the prefix becomes the user-data posting format; other types ignore it.
	 */
	public void setLabel(String prefix) {
		if (scanner == null)
			return;

		if(scanner instanceof RfidScanner)
			((RfidScanner)scanner).setUserDataPostingFormat(prefix);
	}

	/**
	 * instanceof is false for null, so a missing driver makes this a no-op without a separate
	 * check.
	 */
	public void writeBytes(String filters, byte[] binaryData, int offset) {
		if(scanner instanceof RfidScanner)
			((RfidScanner)scanner).writeBlock(filters, binaryData, offset);
	}

	/**
	 * The instanceof test also covers a missing driver, as in writeBytes.
	 */
	public void writeRawBytes(String filters, byte[] binaryData, int offset) {
		if(scanner instanceof RfidScanner)
			((RfidScanner)scanner).readBlock(filters, binaryData, offset);
	}

	/**
	 * Types 20 and 38 share the QidScanner call, so the type 38 driver must be a QidScanner for
	 * the cast to succeed. Unlisted types ignore the call silently, unlike writeCommand, which
	 * logs.
	 */
	public void writeEpc(String epcBytes){
		if (scanner == null)
			return;

		switch(scannerType){
			case 20:
			case 38:
				((QidScanner)scanner).writeEpc(epcBytes);
				break;

			case 6:
				((UhfScanner)scanner).writeEpc(epcBytes);
				break;

			case 8:
				((IP30Scanner)scanner).writeEPC(epcBytes);
				break;

			case 24:
				((EucaScanner)scanner).writeEpc(epcBytes);
				break;

			case 22:
				((U1862Scanner)scanner).writeEpc(epcBytes);
				break;
		}
	}

	/**
	 * The byte is written as an AFI value for types 7 and 37; all other types ignore it.
	 */
	public void setModeByte(byte mode) {
		if (scanner == null)
			return;

		switch(scannerType){
			case 7:
				((HfScanner)scanner).writeAFI(mode);
				break;

			case 37:
				((Nf4Scanner)scanner).setAfi(mode);
				break;
		}
	}

	/**
	 * Types 19 and 32 take only the format and start block, without epcBytes. Type 37 only stages
	 * the data with setUserDataToWrite. Unlisted types just log "Scanner not supported".
	 */
	public void writeCommand(String epcBytes, String userDataFormat, int startBlock){
		if (scanner == null)
			return;

		switch(scannerType){
			case 23:
				((RS4Scanner)scanner).writeUserData(epcBytes, userDataFormat, startBlock);
				break;

			case 22:
				((U1862Scanner)scanner).writeUserData(epcBytes, userDataFormat, startBlock);
				break;

			case 7:
				((HfScanner)scanner).writeUserData(epcBytes, userDataFormat, startBlock);
				break;

			case 6:
				((UhfScanner)scanner).writeUserData(epcBytes, userDataFormat, startBlock);
				break;

			case 19:
				((VWandScanner)scanner).writeUserData(userDataFormat, startBlock);
				break;

			case 31:
				((NF2Scanner)scanner).writeUserData(epcBytes, userDataFormat, startBlock);
				break;

			case 37:
				((Nf4Scanner)scanner).setUserDataToWrite(epcBytes, userDataFormat, startBlock);
				break;

			case 32:
				((IdChampDX1Scanner)scanner).writeUserData(userDataFormat, startBlock);
				break;

			default:
				log.print("Scanner not supported\n");
				break;
		}
	}

	/**
	 * Types 6, 7 and 8 end their current mode through finishMode; all others ignore the timeout.
	 */
	public void onTimeout() {
		if (scanner == null)
			return;
		log.printf("ScannerHandler.TimeoutWriteEPC[type=%d]: %d\n", scanner.setupMode);
		switch (scannerType) {
			case 6: // UHF
			case 7: // HF
			case 8: // IP30
				scanner.finishMode();
				break;

			default:
				break;
		}
	}

	/**
	 * dataPostingEnabled is set before any read request and for every type, including those the
	 * switch ignores. Because of the cast, the driver must be an RfidScanner. Types 6, 7 and 32
	 * then read user data at the given offset and size with the password.
	 */
	public void onDataReceived(int iMbOffset, int kbSize, String kbPassword){
		if (scanner == null)
			return;
		((RfidScanner)scanner).dataPostingEnabled = true;
		switch(scannerType){
			case 6:
				((UhfScanner)scanner).readUserData(iMbOffset, kbSize, kbPassword);
				break;

			case 7:
				((HfScanner)scanner).readUserData(iMbOffset, kbSize, kbPassword);
				break;

			case 32:
				((IdChampDX1Scanner)scanner).readUserData(iMbOffset, kbSize, kbPassword);
				break;
		}
	}

	/**
	 * Only type 32 writes animal tag data; any other type just logs "Scanner not supported".
	 */
	public void writeData(String dataFormat, int iOption) {
		if (scanner == null)
			return;

		switch(scannerType){
			case 32:
				((IdChampDX1Scanner)scanner).writeAnimalTag(dataFormat, iOption);
				break;

			default:
				log.print("Scanner not supported\n");
				break;
		}
	}

	/**
	 * Only type 35 handles button events and returns what setItagCmd reports; any other type
	 * returns false.
	 */
	public boolean tryHandleEvent(int cmdButton, int keyCode) {
		if (scanner == null)
			return false;

		boolean result = false;
		switch (scannerType) {
			case 35:
				result = ((ITagScanner) scanner).setItagCmd(cmdButton, keyCode);
				break;
		}
		return result;
	}

	/**
	 * Returns the driver's scan list as a raw ArrayList, or null when there is no driver.
	 */
	public ArrayList getTagList() {
		return scanner == null ? null : scanner.getScanList();
	}

	/**
	 * A null config is ignored. Otherwise the driver is cast to RS4Scanner and gets the config as
	 * its command listener, so the driver must be an RS4Scanner or the cast throws.
	 */
	public void setupContactlessConfig(Rs4ContactlessConfig contactlessConfig) {
		if (scanner == null || contactlessConfig == null)
			return;

		log.print("***** ScannerHandler.setupRS4ContactlessConfig\n");
		((RS4Scanner) scanner).setCommandListener(contactlessConfig);
	}

	public void startContactlessConfigRead() {
		if (scanner == null)
			return;
		log.print("***** ScannerHandler.startRS4ContactlessConfigReading\n");
		((RS4Scanner) scanner).cancelOperation();
	}

	/**
	 * True when any of the three fragments appears anywhere in the name; matching is
	 * case-sensitive.
	 */
	public static final boolean isScanfobI(String deviceName) {
		boolean isScannerType = false;
		if (deviceName != null && (deviceName.indexOf("Scanfob-i") >= 0
				|| deviceName.indexOf("Scanfob-3002i") >= 0
				|| deviceName.indexOf("OPN-3002i") >= 0))
			isScannerType = true;
		return isScannerType;
	}

	/**
	 * indexOf(...) == 0 makes this a prefix test: the name must start with the fragment, so
	 * "X-Scanfob-j" is false.
	 */
	public static boolean isScanfobJ(String deviceName) {
		boolean isScanfobj = false;
		if (deviceName != null && deviceName.indexOf("Scanfob-j") == 0) {
			isScanfobj = true;
		}
		return isScanfobj;
	}

	/**
	 * Prefix test, like isScanfobJ.
	 */
	public static boolean isScanfobBang(String deviceName) {
		boolean isScanfobBang = false;
		if (deviceName != null && deviceName.indexOf("Scanfob-!") == 0) {
			isScanfobBang = true;
		}
		return isScanfobBang;
	}

	/**
	 * Either fragment anywhere in the name is enough.
	 */
	public static boolean isLaserChamp(String deviceName) {
		boolean isLaserChamp = false;
		if (deviceName != null
				&& (deviceName.indexOf("LaserChamp") >= 0 || deviceName.indexOf("Cordless") >= 0))
			isLaserChamp = true;
		return isLaserChamp;
	}

	/**
	 * SNF and BBN count anywhere in the name here, unlike isSnfBbn, which needs them at the start.
	 */
	public static final boolean isScanfobHf(String deviceName) {
		boolean isHf = false;
		if (deviceName != null
				&& (deviceName.indexOf("SNF") >= 0 || deviceName.indexOf("BBN") >= 0
						|| deviceName.indexOf("Scanfob-HF") >= 0 || deviceName.indexOf("Scanfob-Ni") >= 0))
			isHf = true;

		return isHf;
	}

	/**
	 * Case-sensitive containment test; null gives false.
	 */
	public static final boolean isVWand(String deviceName) {
		boolean result = false;
		if (deviceName == null)
			return false;
		if (deviceName.contains("vWand"))
			result = true;

		return result;
	}

	// Nf2
	public static final boolean isNf2(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("NF2") == 0
					|| deviceName.indexOf("idChamp NF2-5011") == 0
					|| deviceName.indexOf("EM-NF2") == 0
					|| (deviceName.indexOf("NF2") >= 0 && deviceName.indexOf("idChamp") >= 0))
				result = true;
		}

		return result;
	}

	// Nf3
	public static final boolean isNf3(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("OEM200") >= 0 ||
					(deviceName.indexOf("NF3") >= 0
							&& deviceName.indexOf("idChamp") >= 0))
				result = true;
		}

		return result;
	}

	// Nf4
	public static final boolean isNf4(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("NF4") >= 0 || (deviceName.indexOf("NF4") >= 0 && deviceName.indexOf("idChamp") >= 0)
					|| deviceName.indexOf("TWN4") >= 0)
				result = true;
		}

		return result;
	}

	// RS3
	public static final boolean isRs3(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("RS3") == 0 || deviceName.indexOf("EM-RS3") == 0
					|| (deviceName.indexOf("RS3") >= 0 && deviceName.indexOf("idChamp") >= 0))
				result = true;
		}

		return result;
	}

	/**
	 * Only the hyphenated idChamp-RS3 form counts, anywhere in the name.
	 */
	public static final boolean isIdChampRs3(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("idChamp-RS3") >= 0)
				result = true;
		}

		return result;
	}

	/**
	 * Names starting with RS420 are rejected before any other test. Example: "RS420-7" gives
	 * false, "RS4-7" gives true, and "idChamp RS4" gives true through the last clause.
	 */
	public static final boolean isRs4(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("RS420") == 0)
				return result;

			if (deviceName.indexOf("RS4") == 0 || deviceName.indexOf("EM-RS4") == 0
							|| (deviceName.indexOf("RS4") >= 0 && deviceName.indexOf("idChamp") >= 0))
				result = true;
		}

		return result;
	}

	/**
	 * GPS- anywhere in the name is enough.
	 */
	public static final boolean isGps(String deviceName) {
		boolean result = false;

		if (deviceName != null && deviceName.indexOf("GPS-") >= 0)
			result = true;

		return result;
	}

	/**
	 * Prefix test; the fragment must open the name.
	 */
	public static final boolean isIrunt(String deviceName) {
		boolean result = false;

		if (deviceName != null && deviceName.indexOf("iRunt-") == 0)
			result = true;

		return result;
	}

	/**
	 * Either BlueSnap and RTS both appear, or the name starts with RTS. "X-RTS" without BlueSnap
	 * is false.
	 */
	public static final boolean isRts(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if ((deviceName.indexOf("BlueSnap") >= 0 && deviceName.indexOf("RTS") >= 0)
								|| deviceName.indexOf("RTS") == 0)
				result = true;
		}

		return result;
	}

	// Runtasaurus
	public static final boolean isRuntasaurus(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("Runtasaurus") == 0)
				result = true;
		}

		return result;
	}

	/**
	 * Needs one of four fragments, at most 25 characters, and none of nine excluded fragments
	 * anywhere. Example: "Scanfob-2006" (12 characters) is true, "Scanfob-HF-1" is false by
	 * exclusion, and any 26-character name is false by length.
	 */
	public static final boolean isScanfobCompact(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (((deviceName.indexOf("Scanfob") >= 0
					|| deviceName.indexOf("Scanfob-") >= 0
					|| deviceName.indexOf("PX20") >= 0
					|| deviceName.indexOf("OPN2006") >= 0)
							&& deviceName.length() <= 25
							&& deviceName.indexOf("Scanfob-!") == -1
							&& deviceName.indexOf("Scanfob-q") == -1
							&& deviceName.indexOf("Scanfob-UHF") == -1
							&& deviceName.indexOf("Scanfob-HF") == -1
							&& deviceName.indexOf("Scanfob-i") == -1
							&& deviceName.indexOf("Scanfob-j") == -1
							&& deviceName.indexOf("Scanfob-Ni") == -1
							&& deviceName.indexOf("Scanfob-Ui") == -1
							&& deviceName.indexOf("Scanfob-CS3070") == -1)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Prefix test for either fragment.
	 */
	public static final boolean isSnfBbn(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("SNF") == 0 || deviceName.indexOf("BBN") == 0)
				result = true;
		}

		return result;
	}

	// Digiweigh 101
	public static final boolean isDwp101(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("DIGIWEIGH Model DWP-101") == 0)
				result = true;
		}

		return result;
	}

	// Digiweigh 102
	public static final boolean isDwp102(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("DIGIWEIGH Model DWP-102") == 0)
				result = true;
		}

		return result;
	}

	// Uhf Scanner
	public static final boolean isUhfScanner(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.startsWith("SUH") || deviceName.startsWith("Scanfob-UHF")
					|| deviceName.startsWith("Scanfob-Ui") || deviceName.startsWith("TERTIUM_BB")
					|| deviceName.startsWith("ICEKEY UHF") || deviceName.startsWith("SU2")
					|| deviceName.startsWith("USL") || deviceName.contains("RE40"))
				result = true;
		}

		return result;
	}

	/**
	 * Every name accepted here is also accepted by isUhfScanner, since USL, SU2 and RE40 are
	 * tested there the same way.
	 */
	public static boolean isUsl(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.startsWith("USL") || deviceName.startsWith("SU2") || deviceName.contains("RE40"))
				result = true;
		}

		return result;
	}

	/**
	 * Accepts names starting with BUL, which isUhfScanner does not.
	 */
	public static final boolean isSuh(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.startsWith("SUH") || deviceName.startsWith("BUL"))
				result = true;
		}

		return result;
	}

	/**
	 * Any name containing CS3070- is accepted, whatever its length.
	 */
	public static boolean isCs3070(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("Scanfob-CS3070-") >= 0 && deviceName.length() > 25)
				result = true;
			else if (deviceName.indexOf("CS3070-") >= 0)
				result = true;
		}

		return result;
	}

	/**
	 * Containment test, case-sensitive.
	 */
	public static final boolean isIdBlue(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("IDBlue_") >= 0)
				result = true;
		}

		return result;
	}

	// FS901
	public static final boolean isFs901(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("FS901_") >= 0)
				result = true;
		}

		return result;
	}

	/**
	 * Containment test, case-sensitive.
	 */
	public static final boolean isIp30(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("IP30-") >= 0)
				result = true;
		}

		return result;
	}

	// iTag
	public static final boolean isItag(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.toUpperCase().indexOf("ITAG") == 0)
				result = true;
		}

		return result;
	}

	/**
	 * Either fragment anywhere in the name is enough.
	 */
	public static final boolean isWiSnap(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("WiFly") >= 0 || deviceName.indexOf("WiSnap") >= 0)
				result = true;
		}

		return result;
	}

	// BlueSnap SP
	public static final boolean isBlueSnap(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (((deviceName.indexOf("BlueSnapSP-") >= 0 || deviceName.indexOf("BlueSnap") >= 0)
							&& deviceName.indexOf("RTS") == -1))
				result = true;
		}

		return result;
	}

	/**
	 * Accepts both capitalisations listed, anywhere in the name.
	 */
	public static final boolean isWaveTrend(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if ((deviceName.indexOf("WaveTrend") >= 0) || (deviceName.indexOf("Wavetrend") >= 0))
				result = true;
		}

		return result;
	}

	// Prime Scales
	public static final boolean isPrimeScales(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("Prime Scales Model PS-IN101") == 0)
				result = true;
		}

		return result;
	}

	// EUB4
	public static final boolean isEub4(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("EUB4") == 0 || deviceName.indexOf("EUB") >= 0
							|| (deviceName.indexOf("EUB4") >= 0 && deviceName.indexOf("idChamp") >= 0))
				result = true;
		}

		return result;
	}

	// Eub4 reboot
	public static final boolean isEub4Reboot(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (((deviceName.indexOf("EUB4") == 0 || deviceName.startsWith("EUB")
					|| (deviceName.contains("EUB4") && deviceName.contains("idChamp"))) && deviceName.contains("reboot")))
				result = true;
		}

		return result;
	}

	// EziWeight Scales
	public static final boolean isS3(String deviceName) {
		boolean result = false;
		if (deviceName != null) {
			if ((deviceName.indexOf("S3") >= 0 || deviceName.indexOf("s3") >= 0)
							&& deviceName.indexOf("RS3") == -1)
				result = true;
		}

		return result;
	}

	// PosiTector
	public static final boolean isPosiTector(String deviceName) {
		boolean result = false;
		if (deviceName != null) {
			if (deviceName.indexOf("WiEx") >= 0 || deviceName.indexOf("PosiTector") >= 0)
				result = true;
		}

		return result;
	}

	/**
	 * Only the all-upper and all-lower forms count; "Disto" matches neither and gives false.
	 */
	public static final boolean isDisto(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("DISTO") >= 0 || deviceName.indexOf("disto") >= 0)
				result = true;
		}

		return result;
	}

	/**
	 * Accepts the idChamp-1128 form anywhere, or any name ending in -1128.
	 */
	public static final boolean is1128(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("idChamp-1128") >= 0 || deviceName.endsWith("-1128"))
				result = true;
		}

		return result;
	}

	/**
	 * Accepts the idChamp-1153 form anywhere, or any name ending in -1153.
	 */
	public static final boolean is1153(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("idChamp-1153") >= 0 || deviceName.endsWith("-1153"))
				result = true;
		}

		return result;
	}

	/**
	 * 1862U must open the name, while the two idChamp forms may appear anywhere.
	 */
	public static final boolean is1862(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("1862U") == 0 || deviceName.indexOf("idC-1862") >= 0
								|| deviceName.indexOf("idChamp-1862") >= 0)
				result = true;
		}

		return result;
	}

	/**
	 * EUA anywhere is enough, so every name isEua accepts passes here too. Because
	 * detectScannerType tests isEua first, "EUA-1" gets 24, while "X-EUA" without idChamp reaches
	 * this test and gets 20.
	 */
	public static final boolean isEuaQid(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("EUA") >= 0 || deviceName.indexOf("qIDmini") >= 0
							|| deviceName.indexOf("Scanfob-q") == 0)
				result = true;
		}

		return result;
	}

	/**
	 * RSA must open the name; the longer idChamp form may appear anywhere.
	 */
	public static final boolean isRsa(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("idChamp Ultra-RSA") >= 0
					|| deviceName.indexOf("RSA") == 0)
				result = true;
		}

		return result;
	}

	/**
	 * U5000 or u5000 anywhere in the name is enough.
	 */
	public static final boolean isRu5000(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("idChamp RU5000") >= 0 || deviceName.indexOf("U5000") >= 0
							|| deviceName.indexOf("u5000") >= 0)
				result = true;
		}

		return result;
	}

	/**
	 * Prefix test.
	 */
	public static final boolean isSocketChs(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("Socket CHS") == 0)
				result = true;
		}

		return result;
	}

	/**
	 * KDC20 anywhere covers every name containing KDC20 followed by anything, such as KDC200.
	 */
	public static final boolean isKdc(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("KDC20") >= 0 || deviceName.indexOf("KDC300") >= 0)
				result = true;
		}

		return result;
	}

	/**
	 * Prefix test. detectScannerType does not call it; only the family predicates below do.
	 */
	public static final boolean isDb9(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("DB9") == 0)
				result = true;
		}

		return result;
	}

	/**
	 * EUA at the start, or EUA anywhere together with idChamp.
	 */
	public static final boolean isEua(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("EUA") == 0 ||
							(deviceName.indexOf("EUA") >= 0 && deviceName.indexOf("idChamp") >= 0))
				result = true;
		}

		return result;
	}

	public static final boolean isDex(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("DEX") == 0)
				result = true;
		}

		return result;
	}

	/**
	 * Any name containing the digits 5102 passes, with or without the idChamp prefix.
	 */
	public static final boolean isU5102(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("idChamp U5102") >= 0 || deviceName.indexOf("5102") >= 0 )
				result = true;
		}

		return result;
	}

	/**
	 * Any name containing 5106 passes.
	 */
	public static final boolean isU5106(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("idChamp U5106") >= 0 || deviceName.indexOf("5106") >= 0)
				result = true;
		}

		return result;
	}

	/**
	 * Any name containing 5109 passes.
	 */
	public static final boolean isU5109(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("idChamp U5109") >= 0 || deviceName.indexOf("5109") >= 0)
				result = true;
		}

		return result;
	}

	/**
	 * Any name containing 5202 passes.
	 */
	public static final boolean isU5202(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("idChamp U5202") >= 0 || deviceName.indexOf("5202") >= 0)
				result = true;
		}

		return result;
	}

	/**
	 * The first matching test decides, so the order of the chain is part of the rules. Null or an
	 * unmatched name gives 0. Example: "Scanfob-UHF-1" fails the six tests before isUhfScanner and
	 * gets 6 there, before isScanfobHf or isScanfobCompact are reached.
	 */
	public static int detectScannerType(String bluetoothDeviceName,
			boolean directParsing) {
		if (bluetoothDeviceName == null)
			return 0;
		
		int scannerType = 0;

		// Tested first, so any name containing CS3070- gets 25 even if a later test would also
		// accept it.
		if (ScannerHandler.isCs3070(bluetoothDeviceName)) {
			scannerType = 25;
		} else if (ScannerHandler.isScanfobJ(bluetoothDeviceName)) {
			scannerType = 26;
		} else if (ScannerHandler.isScanfobBang(bluetoothDeviceName)) {
			scannerType = 27;
		} else if (ScannerHandler.isLaserChamp(bluetoothDeviceName)) {
			scannerType = 28;
		} else if (ScannerHandler.isKdc(bluetoothDeviceName)) {
			scannerType = 1;
		} else if (ScannerHandler.isRestock(bluetoothDeviceName)) {
			scannerType = 2;
		} else if (ScannerHandler.isUhfScanner(bluetoothDeviceName)) {
			// Prefix-based UHF names are claimed before the HF test, which accepts SNF or BBN
			// anywhere.
			scannerType = 6;
		} else if (ScannerHandler.isScanfobHf(bluetoothDeviceName)) {
			scannerType = 7;
		} else if (ScannerHandler.isScanfobI(bluetoothDeviceName)) {
			// Tested before the compact test, so "Scanfob-3002i" gets 16 even though
			// isScanfobCompact does not exclude it.
			scannerType = 16;
		} else if (ScannerHandler.isScanfobCompact(bluetoothDeviceName) && !directParsing) {
			scannerType = 3;
		} else if (ScannerHandler.isFs901(bluetoothDeviceName)) {
			scannerType = 4;
		} else if (ScannerHandler.isIdBlue(bluetoothDeviceName)) {
			scannerType = 5;
		} else if (ScannerHandler.isIp30(bluetoothDeviceName)) {
			scannerType = 8;
		} else if (ScannerHandler.isSocketChs(bluetoothDeviceName)) {
			scannerType = 15;
		} else if (ScannerHandler.isWaveTrend(bluetoothDeviceName)) {
			scannerType = 9;
		} else if (ScannerHandler.isDwp101(bluetoothDeviceName)) {
			scannerType = 10;
		} else if (ScannerHandler.isDwp102(bluetoothDeviceName)) {
			scannerType = 11;
		} else if (ScannerHandler.isPrimeScales(bluetoothDeviceName)) {
			scannerType = 12;
		} else if (ScannerHandler.is1128(bluetoothDeviceName)) {
			scannerType = 17;
		} else if (ScannerHandler.is1153(bluetoothDeviceName)) {
			scannerType = 18;
		} else if (ScannerHandler.isIrunt(bluetoothDeviceName)) {
			scannerType = 13;
		} else if (ScannerHandler.isRuntasaurus(bluetoothDeviceName)) {
			scannerType = 14;
		} else if (ScannerHandler.isWiSnap(bluetoothDeviceName)) {
			scannerType = 100;
		} else if (ScannerHandler.isBlueSnap(bluetoothDeviceName)) {
			scannerType = 104;
		} else if (ScannerHandler.isVWand(bluetoothDeviceName)) {
			scannerType = 19;
		} else if (ScannerHandler.isEua(bluetoothDeviceName)) {
			scannerType = 24;
		} else if (ScannerHandler.isEub4Reboot(bluetoothDeviceName)) {
			scannerType = 238;
		} else if (ScannerHandler.isEub4(bluetoothDeviceName)) {
			scannerType = 38;
		} else if (ScannerHandler.isEuaQid(bluetoothDeviceName)) {
			scannerType = 20;
		} else if (directParsing && (bluetoothDeviceName.indexOf("Scanfob-p") >= 0 || bluetoothDeviceName.indexOf("PX20") >= 0)) {
			scannerType = 41;
		} else if (directParsing && (bluetoothDeviceName.indexOf("Scanfob-") >= 0 || bluetoothDeviceName.indexOf("OPN2006") >= 0)) {
			scannerType = 21;
		} else if (ScannerHandler.is1862(bluetoothDeviceName)) {
			scannerType = 22;
		} else if (ScannerHandler.isRs4(bluetoothDeviceName)) {
			scannerType = 23;
		} else if (ScannerHandler.isRsa(bluetoothDeviceName)) {
			// Type numbers from here to 108 mark the U51xx and U5000 families, each matched by its
			// digits anywhere in the name.
			scannerType = 102;
		} else if (ScannerHandler.isU5106(bluetoothDeviceName)) {
			scannerType = 103;
		} else if (ScannerHandler.isU5109(bluetoothDeviceName)) {
			scannerType = 105;
		} else if (ScannerHandler.isRu5000(bluetoothDeviceName)) {
			scannerType = 106;
		} else if (ScannerHandler.isU5102(bluetoothDeviceName)) {
			scannerType = 107;
		} else if (ScannerHandler.isU5202(bluetoothDeviceName)) {
			scannerType = 108;
		} else if (ScannerHandler.isDisto(bluetoothDeviceName)) {
			scannerType = 29;
		} else if (ScannerHandler.isGps(bluetoothDeviceName)) {
			scannerType = 30;
		} else if (ScannerHandler.isNf2(bluetoothDeviceName)) {
			scannerType = 31;
		} else if (ScannerHandler.isDX(bluetoothDeviceName)) {
			scannerType = 32;
		} else if (ScannerHandler.isRts(bluetoothDeviceName)) {
			scannerType = 33;
		} else if (ScannerHandler.isItag(bluetoothDeviceName)) {
			scannerType = 35;
		} else if (ScannerHandler.isNf3(bluetoothDeviceName)) {
			scannerType = 36;
		} else if (ScannerHandler.isNf4(bluetoothDeviceName)) {
			scannerType = 37;
		} else if (ScannerHandler.isS3(bluetoothDeviceName)) {
			// One of the last tests, so a name with S3 or s3 gets 39 only when no earlier test
			// claimed it.
			scannerType = 39;
		} else if (ScannerHandler.isPosiTector(bluetoothDeviceName)) {
			scannerType = 40;
		}

		return scannerType;
	}

	/**
	 * Example: an unrecognised name with id 10 becomes 7, id 11 or 13 becomes 6, and any other id
	 * stays 0. The log line runs whenever detection gave 0, including when the result stays 0.
	 */
	public static int resolveScannerType(String deviceName, boolean directParsing, int id) {
		int scannerType = detectScannerType(deviceName, directParsing);

		// --- Work around for old scanners ---
		if(scannerType == 0) {
			if (id == 10)
				scannerType = 7;
			else if (id == 11 || id == 13)
				scannerType = 6;
			log.printf("ScannerHandler.detectScannerType[0 -> %d] ++++++++\n", scannerType);
		}

		return scannerType;
	}

	// True for the scanner types that read RFID tags
	public static boolean isRfidScanner(String deviceName, boolean directParsing, int id) {
		switch (resolveScannerType(deviceName, directParsing, id)) {
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 17:
			case 18:
			case 19:
			case 20:
			case 22:
			case 23:
			case 24:
			case 31:
			case 32:
			case 37:
			case 38:
			case 102:
			case 103:
			case 105:
			case 106:
			case 107:
			case 108:
				return true;

			default:
				return false;
		}
	}

	/**
	 * Numbers without a case, including 0 and 238, give "UNDEFINED".
	 */
	public static String getScannerTypeName(int scannerType) {
		String typeName;
		switch (scannerType) {
			case 1: typeName = "KDC200/KDC300"; break;
			case 2: typeName = "Restock"; break;
			case 3: typeName = "Scanfob\u00ae"; break;
			case 4: typeName = "FS901"; break;
			case 5: typeName = "IDBLUE"; break;
			case 6: typeName = "Scanfob\u00ae Ultra-BB2-LE"; break;
			case 7: typeName = "Scanfob\u00ae NFC-BB2-LE"; break;
			case 8: typeName = "IP30"; break;
			case 9: typeName = "WaveTrend"; break;
			case 10: typeName = "Digiweigh DWP 101"; break;
			case 11: typeName = "Digiweigh DWP 102"; break;
			case 12: typeName = "Prime Scales PS-IN101"; break;
			case 13: typeName = "iRunt"; break;
			case 14: typeName = "Runtasaurus"; break;
			case 15: typeName = "CHS7"; break;
			case 16: typeName = "Scanfob\u00ae 3002i"; break;
			case 17: typeName = "idChamp 1128"; break;
			case 18: typeName = "idChamp 1153"; break;
			case 19: typeName = "vWand"; break;
			case 20: typeName = "Scanfob\u00ae qid (aka qID-mini)"; break;
			case 21: typeName = "Scanfob\u00ae 2006-LE"; break;
			case 22: typeName = "idChamp-1862"; break;
			case 23: typeName = "idChamp\u00ae RS4"; break;
			case 24: typeName = "idChamp\u00ae EUA"; break;
			case 25: typeName = "Scanfob\u00ae CS3070"; break;
			case 26: typeName = "Scanfob\u00ae 4000i"; break;
			case 27: typeName = "Scanfob\u00ae 2002i"; break;
			case 28: typeName = "LaserChamp LC2"; break;
			case 29: typeName = "Leica DISTO"; break;
			case 30: typeName = "BlueSnap GPS"; break;
			case 31: typeName = "idChamp\u00ae NF2"; break;
			case 32: typeName = "idChamp\u00ae DX1"; break;
			case 33: typeName = "BLUESNAP RTS"; break;
			case 34: typeName = "idChamp\u00ae RS3"; break;
			case 35: typeName = "iTag beacon"; break;
			case 36: typeName = "idChamp\u00ae EM-NF3"; break;
			case 37: typeName = "idChamp\u00ae NF4"; break;
			case 38: typeName = "idChamp\u00ae EUB4"; break;
			case 39: typeName = "EziWeight Scales"; break;
			case 40: typeName = "PosiTector(WiEx)"; break;
			case 41: typeName = "Scanfob\u00ae PX-20"; break;
			case 100: typeName = "WiSnap bridge"; break;
			case 102: typeName = "idChamp\u00ae IDC-U5103"; break;
			case 103: typeName = "idChamp\u00ae IDC-U5106"; break;
			case 104: typeName = "BlueSnap"; break;
			case 105: typeName = "idChamp\u00ae IDC-U5109"; break;
			case 106: typeName = "idChamp\u00ae IDC-U5000"; break;
			case 107: typeName = "idChamp\u00ae IDC-U5102"; break;
			case 108: typeName = "idChamp\u00ae IDC-U5202"; break;
			default: typeName = "UNDEFINED"; break;
		}
		return typeName;
	}

	/**
	 * True for any name containing DX1.
	 */
	public static final boolean isDX(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("DX1") >= 0 || (deviceName.indexOf("DX1") >= 0 && deviceName.indexOf("idChamp") >= 0))
				result = true;
		}

		return result;
	}

	/**
	 * Containment test for the fragment with its trailing hyphen.
	 */
	public static final boolean isRestock(String deviceName) {
		boolean result = false;

		if (deviceName != null) {
			if (deviceName.indexOf("Restock-") >= 0)
				result = true;
		}

		return result;
	}

	// Name families built from the tests above. The BLE models are those of
	// ScannerConstants.readerModels; the other families reach the app over SPP.

	public static boolean isScanfobBarcode(String deviceName) {
		return isScanfobCompact(deviceName) || isScanfobJ(deviceName) || isScanfobBang(deviceName)
				|| isCs3070(deviceName);
	}

	/**
	 * True when any of four name tests accepts the name.
	 */
	public static boolean isBarcodeScanner(String deviceName) {
		return isKdc(deviceName) || isLaserChamp(deviceName) || isSocketChs(deviceName) || isRestock(deviceName);
	}

	/** Serial barcode scanners reach the app through a BlueSnap or WiSnap serial bridge. */
	public static boolean isSerialBarcodeScanner(String deviceName) {
		return isBlueSnap(deviceName) || isDb9(deviceName) || isWiSnap(deviceName);
	}

	/**
	 * Narrower than isRfidScanner: three plain name tests with no type resolution and no id
	 * fallback.
	 */
	public static boolean isRfidReader(String deviceName) {
		return isIdBlue(deviceName) || isFs901(deviceName) || isIp30(deviceName);
	}

	/** Keyboard-class devices that are meant to be: the barcode scanners. */
	public static boolean isKnownHidDevice(String deviceName) {
		// Union of the two barcode families above.
		return isBarcodeScanner(deviceName) || isScanfobBarcode(deviceName);
	}

	/** The Scanfob handsets whose class (ScanfobScanner) takes the batch settings. */
	public static boolean hasBatchSettings(String deviceName) {
		return isScanfobBarcode(deviceName) || isScanfobI(deviceName);
	}

	/**
	 * Readers that authenticate themselves pass the genuine check without a registration. No
	 * such reader name is known here, so every reader goes through the check.
	 */
	public static boolean isSecureReaderName(String deviceName) {
		return false;
	}

	public static boolean isSecureBleReaderName(String deviceName) {
		return false;
	}

	/**
	 * Same result as isScanfobCompact for every name.
	 */
	public static boolean isBleScannerName(String deviceName) {
		return isScanfobCompact(deviceName);
	}

	/**
	 * True for SNF or BBN at the start, or for the SUH, BUL, USL, SU2 or RE40 forms.
	 */
	public static boolean isBleReaderName(String deviceName) {
		return isSnfBbn(deviceName) || isSuh(deviceName) || isUsl(deviceName);
	}

	/**
	 * Union of nine tag-reader name tests; the first that accepts ends the evaluation.
	 */
	public static boolean isBleTagReaderName(String deviceName) {
		return isRs3(deviceName) || isRs4(deviceName) || isEua(deviceName) || is1862(deviceName)
				|| isNf2(deviceName) || isDX(deviceName) || isRsa(deviceName) || isEub4(deviceName)
				|| isNf4(deviceName);
	}

	/**
	 * Prefix test against one entry of ScannerConstants.readerCodes; null gives false.
	 */
	public static boolean isBleSensorName(String deviceName) {
		return deviceName != null && deviceName.startsWith(ScannerConstants.readerCodes[19]);
	}

	public static boolean isBleBeaconName(String deviceName) {
		return isItag(deviceName);
	}

	public static boolean isBleGaugeName(String deviceName) {
		return isPosiTector(deviceName);
	}

	public static boolean isBleMeterName(String deviceName) {
		return isDisto(deviceName) || isS3(deviceName);
	}

	public static boolean isBleProbeName(String deviceName) {
		return isRu5000(deviceName) || isU5102(deviceName) || isU5106(deviceName) || isU5109(deviceName)
				|| isU5202(deviceName);
	}

	public static boolean isBleTerminalName(String deviceName) {
		return isGps(deviceName);
	}

	public static boolean isBleDongleName(String deviceName) {
		return isDb9(deviceName) || isRts(deviceName);
	}

	/**
	 * Prefix test against another entry of ScannerConstants.readerCodes; null gives false.
	 */
	public static boolean isBleWandName(String deviceName) {
		return deviceName != null && deviceName.startsWith(ScannerConstants.readerCodes[21]);
	}

	/**
	 * Union of seven handset and barcode name tests.
	 */
	public static boolean isSppScannerName(String deviceName) {
		return isScanfobI(deviceName) || isScanfobJ(deviceName) || isScanfobBang(deviceName)
				|| isCs3070(deviceName) || isLaserChamp(deviceName) || isRestock(deviceName)
				|| isSocketChs(deviceName);
	}

	/**
	 * Union of seven reader name tests, including both UHF tests and both idChamp number forms.
	 */
	public static boolean isSppReaderName(String deviceName) {
		return isUhfScanner(deviceName) || isScanfobHf(deviceName) || isIdBlue(deviceName)
				|| isFs901(deviceName) || isIp30(deviceName) || is1128(deviceName) || is1153(deviceName);
	}

	/**
	 * Only the hyphenated idChamp-RS3 form and the EUA family count here.
	 */
	public static boolean isSppTagReaderName(String deviceName) {
		return isIdChampRs3(deviceName) || isEuaQid(deviceName);
	}

	public static boolean isSppSensorName(String deviceName) {
		return isWaveTrend(deviceName);
	}

	public static boolean isSppGaugeName(String deviceName) {
		// All three accept only names that start with their full model string.
		return isDwp101(deviceName) || isDwp102(deviceName) || isPrimeScales(deviceName);
	}

	public static boolean isSppMeterName(String deviceName) {
		return isIrunt(deviceName) || isRuntasaurus(deviceName);
	}

	public static boolean isSppProbeName(String deviceName) {
		return isNf3(deviceName);
	}

	public static boolean isSppTerminalName(String deviceName) {
		return isWiSnap(deviceName) || isBlueSnap(deviceName);
	}

	public static boolean isSppWandName(String deviceName) {
		return isVWand(deviceName);
	}
}
