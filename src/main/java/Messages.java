/*
 * Static settings, status codes and texts that the applet's classes share, with no instances
 * needed beyond the one built to set the applet. The constructor stores the applet in protocol,
 * and setHTMLParameters then reads every page parameter through it, so the constructor must run
 * first. setHTMLParameters fills the parameter fields, clears the licence flags and loads the key
 * file from the codebase into a Cryptography. It then sets at most one of the key-file, host and
 * date flags, or on success splits the key's time limit into hours, minutes and seconds.
 */
import java.awt.Color;
import java.io.DataInputStream;
import java.net.URL;
import java.util.Hashtable;

/**
 * Messages holds the applet's settings, state, status codes and texts.
 * setHTMLParameters reads the page's parameters and checks the licence key.
 */
class Messages {

  /**
   * The applet that param, url and setHTMLParameters call for parameters and the codebase; while
   * it is null, url and setHTMLParameters throw NullPointerException, and intParam only yields 0.
   */
  static RPApplet protocol;
  static boolean DEBUG = false;
  static boolean DllOk = false;
  static boolean macOS = false;
  static boolean OverRecord = false;
  static boolean OverOpen = false;
  static String statusUpload = "";
  /**
   * Replaced by the constructor, so each new Messages starts with an empty table.
   */
  static Hashtable post = new Hashtable();
  static Hashtable mp3Params;
  static Hashtable sessionFiles;
  static Cryptography crypt;

  /* licence and parameter flags */
  static boolean iparamRegistration;
  /**
   * setHTMLParameters clears all four of these on every run; of incorrectTimeLimit,
   * incorrectKeyFile and iparamRegistration it sets at most one.
   */
  static boolean incorrectTimeLimit;
  static boolean iparamServerScript;
  static boolean incorrectKeyFile;
  static boolean incorrectParameters;

  /* page parameters */
  static String ScriptUrl;
  static String VoiceServerFolder;
  static String VoiceUrlContext;
  static String UserServerFolder;
  static String WorkingDir;
  static String DllUrl;
  static String DllName;
  static int DllLength;
  static int interfaceType;
  static boolean useLevelApplet;
  static boolean setOverRecord;

  /* paths */
  static String TempDir;
  static String UserDir;
  static String DllLocalPath;

  /* time limit of a recording (from the licence key) and total time of a playing */
  static int TimeLimit = 0;
  /**
   * setHTMLParameters derives RHOUR, RMIN and RSEC from TimeLimit; the P fields are set elsewhere.
   */
  static int RHOUR = 0;
  static int RMIN = 0;
  static int RSEC = 0;
  static int PHOUR = 0;
  static int PMIN = 0;
  static int PSEC = 0;

  /* voice file */
  static String VoiceUrlSpec;
  static int VoiceUrlLength;
  static int TotalFrames;
  static double TotalTime;

  /* upload */
  static final String CRLF = "\r\n";
  static final String Boundary = "RPAppletBoundary7d93b21c";
  static final int BlockSize = 8192;

  /* audio */
  static final int BufferSize = 4096;
  static final int EncBufferSize = 4096;
  static final int RecBufferGetSize = 4096;
  static final int MpegSendToDllBufferSize = 4096;
  /**
   * MpegFrequency and MpegRecordBitrate can change at run time, but MpegBufferSizeFor1Second is
   * computed once when the class loads: 32 * 1000 / 8 = 4000 bytes a second. Code that changes the
   * bitrate must set it too, as Page.start does.
   */
  static int MpegFrequency = 22050;
  static int MpegRecordBitrate = 32;
  static final int MpegNumChannel = 1;
  static int MpegBufferSizeFor1Second = MpegRecordBitrate * 1000 / 8;
  /* an MPEG-2 layer III frame of the default mode: 576 samples */
  static final double SecPerFrame = 576.0 / 22050;
  static final double FramesPerSec = 1 / SecPerFrame;
  /**
   * Fixed at class load: (int) (4000 * 0.026122) = (int) 104.49 = 104 bytes.
   */
  static final int EncFrameSize = (int) (MpegBufferSizeFor1Second * SecPerFrame);
  static final int DllVer = 1319;
  static final String DllVerFile = "RPAudio.ver";
  static final String VoiceFileExt = ".mp3";
  static final int CurrentAudioFormat = 1;
  static final short AudioBlockAlign = 2;
  static final int[] freq = {8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000};
  /**
   * 0xc0c0c0 is a light grey, red, green and blue each 192.
   */
  static final Color GUI_BG = new Color(0xc0c0c0);

  /* status numbers */
  static final int msg1 = 1, msg2 = 2, msg3 = 3, msg4 = 4, msg5 = 5, msg6 = 6, msg7 = 7, msg8 = 8;
  static final int msg9 = 9, msg10 = 10, msg11 = 11, msg12 = 12, msg13 = 13, msg14 = 14, msg15 = 15;
  static final int msg16 = 16, msg20 = 20;
  static final int err1 = -1, err3 = -3, err4 = -4, err5 = -5, err6 = -6, err8 = -8, err9 = -9;
  static final int err10 = -10, err11 = -11;

  /* status texts */
  static final String LoadDll = "Loading audio library";
  static final String Recording = "Recording";
  static final String Paused = "Paused";
  static final String Stopped = "Stopped";
  static final String Playing = "Playing";
  static final String Uploading = "Uploading";
  static final String Uploaded = "Uploaded";
  static final String Connect = "Connecting";
  static final String Buffering = "Buffering";
  static final String Streaming = "Streaming";
  static final String RecBeforePlay = "Record before playing";
  static final String RecBeforeSend = "Record before uploading";
  static final String EnterFileName = "Enter a file name";
  static final String DepChars = "The file name holds a forbidden character";
  static final String SelectVoiceFile = "Select a voice file";
  static final String Overwrite = "Overwrite the recording?";
  static final String UnknownErr = "Unknown error";
  static final String LoadDllError = "Cannot load the audio library";
  static final String UploadError = "Upload error";
  static final String IPError = "The licence key is not for this site";
  static final String ParamSSError = "No upload script";
  static final String KeyFileError = "Licence key file error";
  static final String LicenseExpired = "Licence expired";
  static final String Empty = "";
  static final String Clear = "";

  /**
   * Sets the static applet for every reader of Messages; building a second Messages points them
   * all at the new applet.
   */
  public Messages(RPApplet applet) {
    protocol = applet;
    post = new Hashtable();
  }

  /**
   * Returns null for a parameter the page does not give, as Applet.getParameter does.
   */
  private static String param(String name) {
    return protocol.getParameter(name);
  }

  /* a URL of the page, relative to the applet's codebase */
  private static String url(String name) {
    String value = param(name);
    try {
      return value == null ? null : new URL(protocol.getCodeBase(), value).toString();
    } catch (Exception e) {
      return value;
    }
  }

  /**
   * A missing parameter (a NullPointerException here) or non-numeric text both give 0; surrounding
   * spaces are trimmed, so " 2 " gives 2.
   */
  private static int intParam(String name) {
    try {
      return Integer.parseInt(param(name).trim());
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * The two booleans match only the exact lower-case text "true"; "TRUE" gives false.
   */
  public static void setHTMLParameters() {
    ScriptUrl = url("ScriptUrl");
    VoiceServerFolder = param("VoiceServerFolder");
    VoiceUrlContext = url("VoiceUrlContext");
    UserServerFolder = param("UserServerFolder");
    WorkingDir = param("WorkingDir");
    DllUrl = url("DllUrl");
    DllName = param("DllName");
    DllLength = intParam("DllLength");
    interfaceType = intParam("interfaceType");
    useLevelApplet = "true".equals(param("useLevelApplet"));
    setOverRecord = "true".equals(param("setOverRecord"));

    // Set only when the ScriptUrl parameter is absent, since url returns null for nothing else.
    iparamServerScript = ScriptUrl == null;
    iparamRegistration = false;
    incorrectTimeLimit = false;
    incorrectKeyFile = false;
    incorrectParameters = false;
    // Zeroed first, so a failed key leaves a time limit of 0 rather than one from an earlier run.
    TimeLimit = RHOUR = RMIN = RSEC = 0;
    try {
      // A missing KeyFile parameter, an unreachable file or a Cryptography constructor that throws
      // all end in the catch below.
      DataInputStream key = new DataInputStream(new URL(protocol.getCodeBase(), param("KeyFile")).openStream());
      crypt = new Cryptography(param("UserKey"), key);
      key.close();
    } catch (Exception e) {
      System.out.println("Licence key file: " + e);
      incorrectKeyFile = true;
      // Returning here leaves the host and date flags false and TimeLimit 0.
      return;
    }
    // The host is checked first and the date only if the host passes, so a key failing both
    // reports only the host.
    if (!crypt.checkURL(protocol.getCodeBase().getHost())) {
      iparamRegistration = true;
    } else if (!crypt.checkDate()) {
      incorrectTimeLimit = true;
    } else {
      TimeLimit = crypt.getTimeLimit();
      // For example 3725 s gives RHOUR 1, RMIN 3725 / 60 % 60 = 62 % 60 = 2 and RSEC 3725 % 60 =
      // 5.
      RHOUR = TimeLimit / 3600;
      RMIN = TimeLimit / 60 % 60;
      RSEC = TimeLimit % 60;
    }
  }
}
