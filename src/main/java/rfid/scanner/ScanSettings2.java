/*
 * Holds one scanner's settings, all as public primitives or Strings. The no-argument constructor
 * fills defaults, several taken from ScannerConstants tables, and the copy constructor and clone
 * produce an independent copy. ScannerBase reads rawModeFlag, packetTimerMs and startFlag while
 * handling data, and writes keyboardFlag and rawModeFlag.
 */
package rfid.scanner;

public class ScanSettings2
{

	public boolean autoFlag;
	public boolean autoReconnect;
	public boolean vibrateOnScan;

	public String soundOnScan;
	public boolean constantRead;
	public boolean rssiPost;
	
	public boolean showBattery;
	public int startFlagType;
	public int stopFlagType;
	public int delayBleBlock;
	public int timeoutSeconds;
	public String startFlag;
	public String epcPostingFormat;
	public String pcPostingFormat;
	public String crcPostingFormat;
	public String byteOrderFormat;
	public String separator;
	public String utidPostingFormat;
	public String userDataPostingFormat;
	public String writeIdFormat;
	public String userDataSize;
	public String modeText;
	public String delimiter;
	public int startByte;
	public int actionByte;
	public boolean sendAck;
	public boolean autoClearBatch;
	public boolean setupTime;
	public boolean rawModeFlag;
	public int delayMs;
	public int packetTimerMs;
	public boolean rs4BleMode;
	public int maxLength;
	public String rs4CredentialFormat;
	public int fixedNumberDigits;
	public int scanMode;
	public int scanCount;
	public int watchDogTimer;
	public int bleServiceType;
	public int idBitCount;
	public boolean nf4FacPost;
	public boolean group;
	public String scannerWorkingMode;
	public int needToReadBleName;
	/**
	 * This true initializer never survives construction: the default constructor sets false and
	 * the copy constructor copies the source value.
	 */
	public boolean idBitCountSide = true;
	public boolean showTechInfo;
	public boolean keyboardFlag;
	public int maxDelay;
	
	
	/**
	 * Copy constructor
	 * @param source
	 */
	public ScanSettings2( ScanSettings2 source )
	{
		// Every field is a primitive or an immutable String, so field-by-field assignment gives a
		// copy that shares no mutable state with source. A new field must be added here and in the
		// default constructor, or copies lose it. A null source throws NullPointerException on
		// this first access.
		autoFlag = source.autoFlag;
		autoReconnect = source.autoReconnect;
		vibrateOnScan = source.vibrateOnScan;
		soundOnScan = source.soundOnScan;
		constantRead = source.constantRead;
		rssiPost = source.rssiPost;
		showBattery = source.showBattery;
		startFlagType = source.startFlagType;
		stopFlagType = source.stopFlagType;
		delayBleBlock = source.delayBleBlock;
		timeoutSeconds = source.timeoutSeconds;
		startFlag = source.startFlag;
		epcPostingFormat = source.epcPostingFormat;
		pcPostingFormat = source.pcPostingFormat;
		crcPostingFormat = source.crcPostingFormat;
		byteOrderFormat = source.byteOrderFormat;
		separator = source.separator;
		utidPostingFormat = source.utidPostingFormat;
		userDataPostingFormat = source.userDataPostingFormat;
		writeIdFormat = source.writeIdFormat;
		userDataSize = source.userDataSize;
		modeText = source.modeText;
		delimiter = source.delimiter;
		startByte = source.startByte;
		actionByte = source.actionByte;
		sendAck = source.sendAck;
		autoClearBatch = source.autoClearBatch;
		setupTime = source.setupTime;
		rawModeFlag = source.rawModeFlag;
		delayMs = source.delayMs;
		packetTimerMs = source.packetTimerMs;
		rs4BleMode = source.rs4BleMode;
		maxLength = source.maxLength;
		rs4CredentialFormat = source.rs4CredentialFormat;
		fixedNumberDigits = source.fixedNumberDigits;
		scanMode = source.scanMode;
		scanCount = source.scanCount;
		watchDogTimer = source.watchDogTimer;
		bleServiceType = source.bleServiceType;
		idBitCount = source.idBitCount;
		nf4FacPost = source.nf4FacPost;
		this.group = source.group;
		this.scannerWorkingMode = source.scannerWorkingMode;
		needToReadBleName = source.needToReadBleName;
		idBitCountSide = source.idBitCountSide;
		showTechInfo =  source.showTechInfo ;
		this.keyboardFlag =  source.keyboardFlag;
		this.maxDelay =  source.maxDelay;
	}
	
	@Override
	public ScanSettings2 clone()
	{
		// Builds the copy through the copy constructor instead of super.clone, so the class needs
		// no Cloneable and no CloneNotSupportedException can occur.
		return( new ScanSettings2(this));
	}
	
	public ScanSettings2()
	{
		autoFlag = true;
		autoReconnect = false;
		vibrateOnScan = true;
		soundOnScan = "";
		constantRead = false;
		rssiPost = false;
		showBattery = true;
		startFlagType = 4;
		stopFlagType = 4;
		delayBleBlock = 0;
		timeoutSeconds = 30;
		// This default equals isoStandards[0], the value ScannerBase.getNdefMessageFromUserData
		// tests before reversing 4-byte blocks. The reversal is therefore on by default for
		// scanner types 6 and 7.
		startFlag = ScannerConstants.isoStandards[0];
		epcPostingFormat = ScannerConstants.dataModes[1];
		pcPostingFormat = ScannerConstants.dataModes[0];
		crcPostingFormat = ScannerConstants.dataModes[0];
		byteOrderFormat = ScannerConstants.nfcFormats[0];
		separator = ScannerConstants.dataModes[0];
		utidPostingFormat = ScannerConstants.dataModes[0];
		userDataPostingFormat = ScannerConstants.ndefModes[0];
		writeIdFormat = ScannerConstants.dataFormats[0];
		userDataSize = ScannerConstants.memorySizes[2];
		modeText = ScannerConstants.idTypes[0];
		delimiter = ScannerConstants.separators[0];
		// startByte 0 and actionByte 13 match ScannerBase's own defaults 0x00 and 0x0D: the packet
		// starts at offset 0 and ends at a carriage return.
		startByte = 0;
		actionByte = 13;
		sendAck = false;
		autoClearBatch = false;
		setupTime = false;
		// False makes parseBuffer frame packets instead of forwarding the raw buffer.
		rawModeFlag = false;
		delayMs = 0;
		// Zero turns off timer-based posting. A positive value, multiplied by 5, becomes the delay
		// in ms in parseBuffer; for example, 20 gives 100 ms.
		packetTimerMs   = 0;
		rs4BleMode = false;
		maxLength = 300;
		rs4CredentialFormat = ScannerConstants.cardNumberFormats[0];
		fixedNumberDigits = 0;
		scanMode = 0;
		scanCount = 0;
		watchDogTimer = 0;
		bleServiceType = -1;
		idBitCount = 0;
		nf4FacPost = false;
		group = false;
		scannerWorkingMode = "";
		needToReadBleName = 0;
		idBitCountSide = false;
		showTechInfo =  false;
		keyboardFlag =  false;
		maxDelay =  500;
	}
}
