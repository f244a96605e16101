/*
 * An applet that drives an audio engine in nAudio to record, play back, pause and stop. It also
 * streams voice files from a server through VimasPlayer and uploads recordings through UploadFile.
 * init builds the static Messages state from the page parameters and creates an
 * InterfaceConnector. Only when the parameters pass does it create the engine and RPPreLoader, and
 * in every case it starts a thread that idles until destroy clears running. The fields nAudio,
 * vimasPlayer and fileUploader act as busy flags that make the public operations refuse to start.
 * Timer totals, Messages.DllOk, Messages.OverRecord and Messages.VoiceUrlSpec are shared through
 * static Messages fields, and successSession or errorSession close an upload.
 */
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Hashtable;

public class RPApplet extends Applet implements Runnable  {
  /*Threads*/
  Thread mainThread;
  /**
   * Receives every status, timer, level and confirmation update; setStatus and setJsDll skip it
   * while it is null, but most other callers use it directly.
   */
  InterfaceConnector ias;
  Messages msg;
  RPPreLoader preLoader;
  NativeAudio nAudio;
  /**
   * Non-null while a streamed play is running; RECORD, PLAYBACK, WEBPLAY, SET_QUALITY and UPLOAD
   * refuse to start until STOP_RP or stopVimasPlayer clears it.
   */
  VimasPlayer vimasPlayer;
  /**
   * Non-null from UPLOAD until successSession or errorSession clears it; STOP_RP and PAUSE also
   * refuse while it is set.
   */
  UploadFile fileUploader;
  /**
   * Scratch File that several methods overwrite, so its value only matters within the call that
   * set it.
   */
  private java.io.File file;
  Hashtable param;
  /**
   * Last elapsed time split by setJsTimer; zeroed again when the recording limit is reached.
   */
  int hour=0;
  int min=0;
  int sec=0;
  /**
   * Keeps run looping; destroy sets it to false once a thread exists.
   */
  private boolean running=true;
  /**
   * Last status text sent, so that setStatus does not resend an identical message.
   */
  private String oldStatus;

  /**
   * Blocks until the engine reports no play, record or stream play, polling every 200 ms; STOP_RP
   * is requested only on the first pass, and a null nAudio returns at once.
   */
  public void stop() {
      boolean stopFromApplet=true;
      while (nAudio != null && ((nAudio.isPlay()) || (nAudio.isRec()) || (nAudio.isStreamplay()))) {
          if (stopFromApplet) {
              STOP_RP("From Applet 5");
              stopFromApplet = false;
          }
          try {
              Thread.sleep(100 * 2);
          } catch (InterruptedException exc) {
          }
      }
    }

  /**
   * Returns File.length cast to int, which is 0 for a missing file; sizes above Integer.MAX_VALUE
   * do not fit the cast.
   */
  public int getFileSize(String fileName) {
    try {
      file = new java.io.File(fileName);
      } catch (NullPointerException nex) {
        System.out.println("NullPointerException");
      }
    return (int)file.length();
  }

  /**
   * Both strings are trimmed, so " a " and "a" share one key; a repeated key replaces its value,
   * and the returned count of Messages.post entries then stays the same.
   */
  public int SETPARAMETER(String paramName, String paramValue) {
    Messages.post.put(paramName.trim(), paramValue.trim());
    return Messages.post.size();
  }

  /**
   * Passes fullpath=false, so a "$" path maps under TempDir without the "Low" suffix.
   */
  public boolean DELETESESSIONFILES (String path) {
    System.out.println("DELETESESSIONFILES( " + path + " )");
    String folderForDelete = new String (path);
    boolean result = delete_protected(folderForDelete,false);
    System.out.println("DELETESESSIONFILES: DELETESESSIONFILES result  = "+result);
    return result;
    }
     public void report(int state, String message) {
      ias.report_RP(state, message);
    }
    /**
     * String defaults for the level indicator; the constructor stores them in param.
     */
    public static Hashtable initParam () {
      Hashtable rValue = new Hashtable();
    rValue.put("lowLevel", "5000");
    rValue.put("highLevel", "27000");
    rValue.put("horizontal", "true");
    rValue.put("indicatorWidth", "374");
    rValue.put("indicatorHeight", "18");
    return rValue;
  }

  /**
   * Returns false when the engine is not ready or any record, play, stream or upload is active.
   */
  public boolean RECORD() {
      if (!Messages.DllOk || nAudio == null)
    return false;
      if (nAudio.isRec() || nAudio.isPlay() || fileUploader != null || vimasPlayer != null) {
          return false;
      }
      // With an earlier recording still buffered, the first call only sets OverRecord and asks for
      // confirmation, returning true; a second call then finds OverRecord set and starts recording
      // over it.
      if (nAudio.getRecBuffer().size() != 0 && !Messages.OverRecord) {
          // ask the user before overwriting the existing recording
          Messages.OverRecord = true;
          confirmRecord(Messages.msg16, Messages.Overwrite);
          return true;
      }
      else if (nAudio.jRecord()) { 
    System.out.println("Start Record");
    setStatus(Messages.msg2, Messages.Recording);
  // Unless Messages.setOverRecord pins it, OverRecord is cleared once recording starts, so the
  // next record over a full buffer prompts again.
  if (!Messages.setOverRecord) {
      Messages.OverRecord = false;
  }
          return true;
      }
      return false;
  }
    public boolean WEBPLAY(String path) {
    // this is for get permission to resolve http connections
    System.out.println("start webplay");
    // The permission is asserted only when PolicyEngine can be loaded; any Throwable, including a
    // failed class lookup, is ignored.
    try {
      if ((Class.forName("com.ms.security.PolicyEngine")) != null) {
        PolicyEngine.assertPermission(PermissionID.NETIO);
      }
    } catch (Throwable t) {}

    if (!Messages.DllOk || nAudio.isRec() || nAudio.isPlay() || vimasPlayer != null || fileUploader != null)
        return false;
        if (path != null) {
            // Trimming first means a whitespace-only path becomes "" and is rejected with
            // SelectVoiceFile.
            path = path.trim();
        }
    if (path == null || path.equals("")) {
        setStatus(Messages.msg15, Messages.SelectVoiceFile);
      return false;
    }
    String fileName = path;
    // a directory is not a playable voice file
    if ((fileName.endsWith("/"))||(fileName.endsWith("\\"))) {
        setStatus(Messages.msg15, Messages.SelectVoiceFile);
        return false;
    }
    setStatus(Messages.msg8, Messages.Connect);
    // vimasPlayer is assigned before startPlay, so it already blocks other operations while the
    // connection is made.
    vimasPlayer = new VimasPlayer (this);
    // Messages.VoiceUrlContext, when set, is the base; otherwise the codebase, minus one trailing
    // '/', is joined directly to Messages.VoiceServerFolder.
    if (Messages.VoiceUrlContext != null) {
            vimasPlayer.startPlay(Messages.VoiceUrlContext,fileName);

    }
    else {
        String codebase = this.getCodeBase().toString();
        if (codebase.endsWith("/")) {
            codebase = codebase.substring(0,codebase.length() - 1 );
        }
        vimasPlayer.startPlay(codebase + Messages.VoiceServerFolder, fileName);
    }
    return true;
  }
  protected void stopVimasPlayer() {
      if (vimasPlayer != null) {
        vimasPlayer.stopPlay();
        vimasPlayer = null;
      }
  }
  /**
   * Changes quality only while idle and ready; returns false when neither value differs from the
   * current one.
   */
  public boolean SET_QUALITY(int frequency, int mpegbitrate) {
    if (!Messages.DllOk || nAudio == null || nAudio.isRec() || nAudio.isPlay() || fileUploader != null || vimasPlayer != null) {
        return false;
    }
    if (Messages.MpegFrequency != frequency || Messages.MpegRecordBitrate != mpegbitrate) {
    Messages.MpegFrequency = frequency;
    Messages.MpegRecordBitrate = mpegbitrate;
    // Bytes per second from the bitrate: 128 gives 128 * 1000 / 8 = 16000.
    Messages.MpegBufferSizeFor1Second = Messages.MpegRecordBitrate * 1000/8;
    ////////////////////////////////////////
    /////reinit native buffers
    ////////////////////////////////////////
    nAudio.reInitBuffers();
    initDll();
    return true;
    }
    return false;
  }
    public boolean UPLOAD(String path) {
    // this is for get permission to resolve http connections
    try {
      if ((Class.forName("com.ms.security.PolicyEngine")) != null) {
        PolicyEngine.assertPermission(PermissionID.NETIO);
      }
    } catch (Throwable t) {}

    // nAudio is dereferenced here without a null test, so UPLOAD expects init to have created the
    // engine.
    if (!Messages.DllOk || nAudio.isRec() || nAudio.isPlay()
    || fileUploader != null || vimasPlayer != null) return false;
    // An empty record buffer or empty name is refused with a status message before the name is
    // checked.
    if (nAudio.getRecBuffer().size() == 0) {
        setStatus (Messages.msg12, Messages.RecBeforeSend);
        return false;
    }
    else if ( path.equals("")) {
        setStatus (Messages.msg13, Messages.EnterFileName);
        return false;
    }
    // checkVoiceName returns -1 on success and, as a side effect, stores the final name in
    // Messages.VoiceUrlSpec, which successSession later adds to the interface.
    if (checkVoiceName(path) != -1 ) {//this id for checking chars for dependence
        setStatus (Messages.msg14, Messages.DepChars);
        return false;
    }
    // fileUploader stays set until successSession or errorSession clears it.
    fileUploader = new UploadFile(this, nAudio.getRecBuffer());
    return true;
  }
  /**
   * Shows 42 as "42%" in the timer slot; exactly 100 clears it with Messages.Empty.
   */
  public void setProgressIndicator(int cur) {

    String percent = String.valueOf(cur)+"%";
    if (cur != 100) {
        ias.setTimer_RP(percent);
    }
    else {
        ias.setTimer_RP(Messages.Empty);
    }
  }
  /**
   * Left empty; the worker thread is started in init.
   */
  public void start() {
  }
 /**
  * The target is savePath joined with fileName, or fileName alone when savePath is null.
  */
 private boolean deleteFile(String savePath, String fileName) {

    try {
      if ((Class.forName("com.ms.security.PolicyEngine")) != null) {
        PolicyEngine.assertPermission(PermissionID.FILEIO);
      }
    } catch (Throwable t) {}
    try {
      if (savePath != null) {
        if (savePath.length() != 0) {
          file = new java.io.File(savePath, fileName);
        }
      } else {
        file = new java.io.File(fileName);
      }
      // Returns true whenever no exception is thrown; the boolean from File.delete is not
      // consulted.
      file.delete();
    }
    catch (Exception ex) {
      System.out.println("DeleteFile ex "+ex);
      return (false);
    }
    return (true);
  }
    /**
     * Plays the recorded buffer; an empty buffer shows RecBeforePlay, and false also covers a
     * jPlay failure.
     */
    public boolean PLAYBACK() {
    if (!Messages.DllOk || nAudio == null)
        return false;
    if (nAudio.isRec() || nAudio.isPlay() || fileUploader != null || vimasPlayer != null) {
        return false;
    }
    if (nAudio.getRecBuffer().size() != 0 ) {
      if (nAudio.jPlay()) {
      System.out.println("Start Play");
      setStatus(Messages.msg5, Messages.Playing);
          return true;
      }
    } else {    
        setStatus(Messages.msg11, Messages.RecBeforePlay);
    }
    return false;
    }
  public String getAppletInfo() {
    return "RPapplet";
  }
  /**
   * oldStatus is updated even while ias is null, so a text set then is not sent again when it
   * repeats later; a null StatusString throws.
   */
  public void setStatus (int status, String StatusString) {
    if (!StatusString.equals(oldStatus))
      if (ias != null)
        ias.setStatus_RP (status, StatusString);
    oldStatus = new String (StatusString);
  }
  /**
   * Splits the name at its first '.', and spellChecking checks only the part before it. For
   * "he#llo.x" it returns 2, and a leading '.' returns 0. A null name leaves index at 0, so it is
   * rejected like a leading dot.
   */
  private int checkVoiceName (String name) {
        int index = 0;
        boolean isExist = true;
        String iName = null;
        if (name != null) {
           index = name.indexOf(".");
        }
        if (index == -1) {
            isExist = false;
        }
        if (index == 0) {
            return 0;//0 because first simbol is '.'
        }
        if (isExist) {//if some_ex
            iName = name.substring(0, index);
        } else {
            iName = name;//if only some_name
        }
        if ((index = spellChecking(iName)) != -1) {//if some name in some_ex contain dependence chars
            return index;
        }
        // "memo.wav" is stored as given; "memo" gets Messages.VoiceFileExt appended.
        if (isExist) {//if some_ex correct
          Messages.VoiceUrlSpec = name;
        } else {//if only some_name correct
          Messages.VoiceUrlSpec = iName + Messages.VoiceFileExt;
        }
        return index; //index == -1 if all is right
    }
    /**
     * Falls back to the_default when the page supplies no such parameter.
     */
    private String getParameter(String the_param, String the_default) {
      String response = super.getParameter(the_param);

      if (response == null)
        return (the_default);
      else
        return (response);
    }
    /**
     * val[0] holds elapsed seconds. For 3725.4, hour is 1, min is 62 % 60 = 2 and sec is 3725 % 60
     * = 5, which gives "01:02:05".
     */
    public synchronized void setJsTimer(double[] val) {
    double dhour;
    double dmin;
    double dsec;
    dhour = val[0] / 3600;
    hour = (int)dhour;
    dmin= val[0] / 60;
    min=(int)dmin%60;
    dsec = (val[0]);
    sec=(int)dsec%60;
    String hZero1 = "";
    String mZero1 = "";
    String sZero1 = "";

    if(hour < 10) { hZero1 = "0"; }
    if(min < 10) { mZero1 = "0"; }
    if(sec < 10) { sZero1 = "0"; }

     // While recording, the timer shows elapsed time over the limit in RHOUR, RMIN and RSEC. The
     // elapsed time is also copied into PHOUR, PMIN and PSEC, so later playback shows the recorded
     // length as its total.
     if (nAudio.isRec() && !nAudio.isPlay() && vimasPlayer == null) {
        String hZero = "";
        String mZero = "";
        String sZero = "";
        if(Messages.RHOUR < 10) { hZero = "0"; }
        if(Messages.RMIN < 10) { mZero = "0"; }
        if(Messages.RSEC < 10) { sZero = "0"; }
        String now;
        // Hours appear on both sides only when the limit has an hour part; otherwise the display
        // is "mm:ss/mm:ss".
        if (Messages.RHOUR != 0) {
            now = hZero1 + hour + ":" + mZero1 + min + ":" + sZero1+ sec
                    + "/" + hZero + Messages.RHOUR + ":" + mZero + Messages.RMIN
                    + ":" + sZero + Messages.RSEC;
        } else {
            now = mZero1 + min + ":" + sZero1+ sec + "/" + mZero + Messages.RMIN
                    + ":" + sZero + Messages.RSEC;
        }
        ias.setTimer_RP(now);
        Messages.PHOUR = hour;
        Messages.PMIN = min;
        Messages.PSEC = sec;
     }
      // This check runs in every mode: when the elapsed time equals the limit, the totals are
      // saved, the counters are zeroed and everything is stopped.
      if( (hour == Messages.RHOUR)&&(min==Messages.RMIN)&&(sec== Messages.RSEC)) {
       Messages.PHOUR = hour;
       Messages.PMIN = min;
       Messages.PSEC = sec;
       hour=0;
       min=0;
       sec=0;
        STOP_RP("From Applet 6");
       }

      // During play or stream play, the timer shows elapsed time over the total in PHOUR, PMIN and
      // PSEC.
      if( ( !nAudio.isRec() ) && ( ( nAudio.isPlay() ) || ( nAudio.isStreamplay() ) ) ) {
       String hZero = "";
       String mZero = "";
       String sZero = "";
       if(Messages.PHOUR < 10) { hZero = "0"; }
       if(Messages.PMIN < 10) { mZero = "0"; }
       if(Messages.PSEC < 10) { sZero = "0"; }
       String now;
        if (Messages.PHOUR != 0) {
            now =hZero1+hour+":"+mZero1+min+":"+sZero1+sec+"/"+hZero+Messages.PHOUR+":"+mZero+Messages.PMIN+":"+
                    sZero+Messages.PSEC;
        } else {
            now =mZero1+min+":"+sZero1+sec+"/"+mZero+Messages.PMIN+":"+sZero+Messages.PSEC;
        }
        ias.setTimer_RP(now);
      }
  }
    /**
     * Writes the first count bytes of buff; the loop body returns on its first pass, so there is
     * no retry, and any Throwable yields false.
     */
    private boolean saveVoiceBuffer(String savePath, String fileName, byte [] buff, int count) {

    java.io.File file = null;
    FileOutputStream out = null;
    while (true) {
      try {
        if ((Class.forName("com.ms.security.PolicyEngine")) != null) {
          PolicyEngine.assertPermission(PermissionID.FILEIO);
        }
         if (savePath != null) {
      if (savePath.length() != 0) {
        file = new java.io.File(savePath, fileName);
      }
    } else {
    file = new java.io.File(fileName);
    }
     out = new FileOutputStream(file);
     out.write (buff, 0, count);
     out.flush();
     out.close();
     return true;
    } // try
    catch (Throwable t) {
      System.out.println("Error occured while saving file");
      t.printStackTrace();
      return false;
    }
    } // while
  } // close
    /**
     * Returns the whole file. On failure it returns the initial one-byte array holding err10 for a
     * missing file or err11 for an I/O or class-lookup error.
     */
    private byte[] openVoiceBuffer(String savePath, String fileName) {
    FileInputStream in = null;
    long f_size;
    byte [] buff = null;

    buff = new byte [1];
    while (true) {
      try {
        if ((Class.forName("com.ms.security.PolicyEngine")) != null) {
          PolicyEngine.assertPermission(PermissionID.FILEIO);
        }
      if (savePath != null) {
      if (savePath.length() != 0) {
        file = new java.io.File(savePath, fileName);
      }
      } else {
      file = new java.io.File(fileName);
      }
      f_size = file.length();
      in = new FileInputStream(file);
      // The length is cast to int and read with a single read call.
      buff = new byte [(int)f_size];
      in.read(buff, 0, (int)f_size);
      in.close();
    break;
    }
    catch (FileNotFoundException fnfex) {
      System.out.println("RPReadFile ex "+fnfex);
      buff[0] = (byte)Messages.err10;
    break;
    }
    catch (IOException ioex) {
      System.out.println("RPReadFile ex "+ioex);
      buff[0] = (byte)Messages.err11;
      break;
    }
    catch (ClassNotFoundException cnfex) {
      System.out.println("RPReadFile ex "+cnfex);
      buff[0] = (byte)Messages.err11;
      break;
    }
    } // while
    return (buff);
  } // close
    protected void setRecordLevel (int level) {
    ias.setRecordLevel(level);
  }
  /**
   * False when fileName is null, since the File constructor throws and the catch returns early.
   */
  public boolean isExistFile(String fileName) {
    boolean result = false;
    try {
      file = new java.io.File(fileName);
      } catch (NullPointerException nex) {
        System.out.println("NullPointerException");
        return result;
      }
    result = file.exists();
    return result;
  }
  public void confirmRecord (int code, String message) {
    ias.confirmRecord (code, message);
  }
    /**
     * Lines are joined without their line breaks, so "a\nb" yields "ab"; a missing file or read
     * error yields whatever was read, starting from "".
     */
    public String ReadFile(String fileName) {
    BufferedReader in = null;
    String buff = "";
    String s;
    try {
      file = new java.io.File(fileName);
    } catch (NullPointerException nex) {
        System.out.println("NullPointerException");
        return buff;
    }
    while (true) {
      try {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
      while ((s = in.readLine()) != null) {
      buff = buff + s;
      }
      in.close();
    break;
    }
    catch (FileNotFoundException fnfex) {
      System.out.println("RPReadFile ex "+fnfex);
        break;
    }
    catch (IOException ioex) {
      System.out.println("RPReadFile ex "+ioex);
       break;
    }
    } // while
    return (buff);
  }
  /**
   * Toggles pause through jPause; on resume the status goes back to Recording or Playing depending
   * on the engine mode.
   */
  public void PAUSE() {
    if (!Messages.DllOk || nAudio == null || fileUploader != null) return;
    if (!nAudio.isPause()) {
      nAudio.jPause ();
      setStatus(Messages.msg3, Messages.Paused);
      if (nAudio.isRec()) { System.out.println("Pause Record"); }
      if (nAudio.isPlay()) { System.out.println("Pause Play"); }
    } else if (nAudio.isPause()) {
      nAudio.jPause ();
      if (nAudio.isRec()) {
        setStatus(Messages.msg2, Messages.Recording);
      System.out.println("Continue Record");
      }
      if (nAudio.isPlay()) {
        setStatus(Messages.msg5, Messages.Playing);
      System.out.println("Continue Play");
      }
       }
  }
  /**
   * Any os.name not starting with "Windows" sets Messages.macOS to true.
   */
  public RPApplet () {
    String OS_name = System.getProperty("os.name");
    System.out.println("OS: "+OS_name);
    if ( OS_name.startsWith("Windows") ) {
    Messages.macOS = false;
    }
    else {
    Messages.macOS = true;
    }
    mainThread = null;
    preLoader = null;
    nAudio = null;
    vimasPlayer = null;
    fileUploader = null;
    param = initParam ();
  }
    /**
     * Parses exactly six hex digits, with an optional leading '#', right to left, weighting each
     * by 16 to the power of its distance from the end. For "#00001a", 'a' gives 10 and '1' gives
     * 16, for 26.
     */
    public static int getInt(String n) throws NumberFormatException {
    int rValue = 0;
    if (n.startsWith("#")) {
      n = n.substring(1, n.length());
    }
    if (n.length() != 6) {
      throw new NumberFormatException("Wrong nuber format: number length must be 6 digits");
    }
    int tempInt = 0;
    for (int i = n.length() - 1; i >= 0; i--) {
      try {
        tempInt = Integer.parseInt(String.valueOf(n.charAt(i)));
      }
      catch (NumberFormatException nex) {
        if ((n.charAt(i) == 'A') || (n.charAt(i) == 'a')) {
          tempInt = 10;
        }
        else if ((n.charAt(i) == 'B') || (n.charAt(i) == 'b')) {
          tempInt = 11;
        }
        else if ((n.charAt(i) == 'C') || (n.charAt(i) == 'c')) {
          tempInt = 12;
        }
        else if ((n.charAt(i) == 'D') || (n.charAt(i) == 'd')) {
          tempInt = 13;
        }
        else if ((n.charAt(i) == 'E') || (n.charAt(i) == 'e')) {
          tempInt = 14;
        }
        else if ((n.charAt(i) == 'F') || (n.charAt(i) == 'f')) {
          tempInt = 15;
        }
        else {
          throw new NumberFormatException("Wrong number format: wrong digit '" + n.charAt(i) + "' at position " + i);
        }
      }
      // Math.pow returns a double, and the compound assignment narrows the sum back to int; six
      // hex digits stay exact.
      rValue += tempInt * Math.pow(16, n.length() - 1 - i);
    }
    return rValue;
  }
    /**
     * The four colours come from page parameters with the names spelled as here; a malformed value
     * throws NumberFormatException to the caller.
     */
    public int[] initParametersOfLevelIndicator(){
    int[] res = new int[4];
    res[0] = getInt(getParameter("backgroudColor","c0c0c0"));
    res[1] = getInt(getParameter("indicatorLevel1","4664f0"));
    res[2] = getInt(getParameter("indicatorLevel2","28c814"));
    res[3] = getInt(getParameter("indicatorLevel3","f03250"));
    return res;
  }
  /**
   * Empties the record buffer, shuts down the interface and player, then clears local and static
   * Messages references.
   */
  public void destroy() {
    if (nAudio != null) nAudio.recBuffer.reset ();
    if (ias != null) ias.shutdown ();
    if (vimasPlayer != null) vimasPlayer.shutdown ();

    // Stops run looping and releases the engine buffers through delete16k before dropping nAudio.
    if (mainThread != null) {
      running = false;
      if (nAudio != null) nAudio.delete16k();   
      nAudio = null;
      mainThread = null;
    }
    if (mainThread != null) {
      nAudio.delete16k();
      nAudio = null;
      mainThread = null;
    }
    nAudio = null;
    preLoader = null;
    ias = null;
    vimasPlayer = null;
    msg = null;
    fileUploader = null;
    file = null;
    Messages.protocol = null;
    Messages.crypt = null;
    Messages.mp3Params = null;
    Messages.post = null;
    Messages.sessionFiles = null;
    System.gc();
  }

  public String GET_CURRENT_STATUS_STR() { return ias.getStatusStr(); }
  /**
   * Overwrites the file with text; failures are only logged.
   */
  public void WriteFile (String fileName, String text) {
    PrintWriter pw = null;
    try {
      file = new java.io.File(fileName);
    } catch (NullPointerException nex) {
        System.out.println("NullPointerException");
    }
    while (true) {
      try {
      pw = new PrintWriter(new FileOutputStream(file));
      pw.write(text);
      pw.flush();
      pw.close();
    break;
    }
    catch (FileNotFoundException fnfex) {
      System.out.println("RPWriteFile ex "+fnfex);
        break;
    }
    catch (IOException ioex) {
      System.out.println("RPWriteFile ex "+ioex);
      break;
    }
    } // while
  }

  public int GET_CURRENT_STATUS_NUM() { return ias.getStatusNum(); }

  public boolean STOPRP () {
      return STOP_RP("From Applet 7");
  }

  /**
   * Logs the caller tag, then stops.
   */
  public boolean STOP_RP(String fromObjectDescription) {
          System.out.println("Called STOP_RP with description: " + fromObjectDescription);
          return STOP_RP();
  }
  public boolean STOP_RP() {
    // OverOpen is reset even when the stop is refused because the engine is not ready or an upload
    // is running.
    Messages.OverOpen = false;
    if (!Messages.DllOk || nAudio == null || fileUploader != null)
        return false;
    if (vimasPlayer != null) {
    vimasPlayer.stopPlay();
    vimasPlayer = null;
    }
    nAudio.jStop();
    System.out.println("Stopped");
    return true;
  }

   /////////////////////////////////////
    //This metod search for yor name char's that we need to forbidden because they are system
    //and the browser get special caracteristiks on them
    private int spellChecking (String text) {
    // Returns the position of the first forbidden character in check order, not the earliest one.
    // For "a*b\\" it returns 3 for the backslash, not 1 for the '*'; -1 means none was found.
    int charIndex = -1;
    //backSlash
    if ( (charIndex = text.indexOf('\\')) != -1) {
        return charIndex;
    }
    //point
    if ( (charIndex = text.indexOf('.')) != -1) {
        return charIndex;
    }
    //comma
    if ( (charIndex = text.indexOf(',')) != -1) {
        return charIndex;
    }
    //forward slash
    if ( (charIndex = text.indexOf('/')) != -1) {
        return charIndex;
    }
    //colon
    if ( (charIndex = text.indexOf(':')) != -1) {
        return charIndex;
    }
    //?
    if ( (charIndex = text.indexOf('?')) != -1) {
        return charIndex;
    }
    //quote
    if ( (charIndex = text.indexOf('\"')) != -1) {
        return charIndex;
    }
    //less than
    if ( (charIndex = text.indexOf('<')) != -1) {
        return charIndex;
    }
    //greater than
    if ( (charIndex = text.indexOf('>')) != -1) {
        return charIndex;
    }
    //pipe (vetical)
    if ( (charIndex = text.indexOf('|')) != -1) {
        return charIndex;
    }
    //@
    if ( (charIndex = text.indexOf('@')) != -1) {
        return charIndex;
    }
    //#
    if ( (charIndex = text.indexOf('#')) != -1) {
        return charIndex;
    }
    //%
    if ( (charIndex = text.indexOf('%')) != -1) {
        return charIndex;
    }
    //^
    if ( (charIndex = text.indexOf('^')) != -1) {
        return charIndex;
    }
    //&
    if ( (charIndex = text.indexOf('&')) != -1) {
        return charIndex;
    }
    //+
    if ( (charIndex = text.indexOf('+')) != -1) {
        return charIndex;
    }
    //*
    if ( (charIndex = text.indexOf('*')) != -1) {
        return charIndex;
    }
    return charIndex;
  }
  /**
   * The version comes from a static call, but it is reported only once an engine exists; otherwise
   * 0.
   */
  public int getDllVer() {
    if (nAudio != null) {
      return NativeAudio.GetVersion();
    }
    return 0;
  }
    /**
     * True only when new16k succeeds.
     */
    boolean initDll(){
     boolean correctRun = true;
     if (!nAudio.new16k()) {
            correctRun = false;
     }
     return correctRun;
  }
  /**
   * Shows load progress and LoadDll until 100, which clears the timer and sets status code 100.
   */
  public void setJsDll (int cur) {

    String percent = String.valueOf(cur)+"%";
    if (cur != 100) {
      if (ias != null) {
        ias.setTimer_RP(percent);
        ias.setStatus_RP (Messages.msg1, Messages.LoadDll);
      }
    } else {
      if (ias != null) {
        ias.setTimer_RP(Messages.Clear);
        ias.setStatus_RP (100 , Messages.Clear);
      }
    }
  }
  /**
   * Literal, non-regex replacement of every non-overlapping occurrence from left to right:
   * replaceAll("$a$b", "$", ".") gives ".a.b".
   */
  public String replaceAll(String text, String target,String replacement){
           StringBuffer sb = new StringBuffer("");

           int i1 = text.indexOf(target);
           if (i1 == -1) {
             return text;
           }
           sb.append(text.substring(0,i1));
           sb.append(replacement);
           text = text.substring(i1+target.length(), text.length() );

           while ( ( i1 = text.indexOf(target) ) != -1 ) {
             sb.append(text.substring( 0, i1 ));
             sb.append(replacement);
             text = text.substring(i1+target.length() , text.length() );
           }
           sb.append(text.substring( 0 , text.length()));
           System.out.println("sb="+sb.toString());
           return sb.toString();
         }
  /**
   * Ends a successful upload by clearing fileUploader and the record buffer, then adds
   * VoiceUrlSpec to the interface list.
   */
  void successSession() {
      fileUploader = null;
      nAudio.getRecBuffer().reset();
        Messages.statusUpload = "";
        setStatus(Messages.msg7, Messages.Uploaded);
        ias.setTimer_RP(Messages.Clear);
        ias.addName(Messages.VoiceUrlSpec);
  }
  /**
   * Maps the request to a folder. Null or "" maps to WorkingDir, or UserDir when that is null, and
   * a leading "." maps to a subfolder of it. A leading "$" maps under TempDir, with "Low" when
   * fullpath is set and each '$' turned into '.', so "$s" becomes TempDir + ".s" + separator.
   * Anything else is refused.
   */
  private boolean delete_protected(String path,boolean fullpath) {
        File directory;

        if (path == null){
            path = Messages.WorkingDir == null ? Messages.UserDir : Messages.WorkingDir;
            System.out.println("DELETESESSIONFILES: path == null, path = "+path);
        }else{
            if (path.equals("")){
                path = Messages.WorkingDir == null ? Messages.UserDir : Messages.WorkingDir;
                System.out.println("DELETESESSIONFILES: path == \"\", path = "+path);
            }else{
                if (path.startsWith(".")){
                    path = (Messages.WorkingDir == null ? Messages.UserDir : Messages.WorkingDir) + System.getProperty("file.separator") + path + System.getProperty("file.separator");
                    System.out.println("DELETESESSIONFILES: path starts with \".\", path = "+path);
                } else{
                    if (path.startsWith("$")){
                        path = Messages.TempDir + (fullpath?"Low":"") + replaceAll(path, "$", ".") + System.getProperty("file.separator");
                        System.out.println("DELETESESSIONFILES: path starts with \"$\", path = "+path);
                    } else{
                        System.out.println("Error: "+"Applet can delete files only in User Home directory, Temporary directory and it's subfolders!");
                        return false;
                    }
                }
            }
        }
        // The containment check runs after mapping and on canonical paths, so ".." steps that
        // resolve outside both roots are refused.
        if (!isInside(path, Messages.WorkingDir == null ? Messages.UserDir : Messages.WorkingDir) && !isInside(path, Messages.TempDir)){
            System.out.println("Error: "+"Applet can delete files only in User Home directory, Temporary directory and it's subfolders!");
            return false;
        }
        System.out.println("Deleting files from folder "+path+"...");
        directory = new File(path);
        boolean exist = false;
        boolean isdirectory = false;
        try {
            if ((Class.forName("com.ms.security.PolicyEngine")) != null) {
                PolicyEngine.assertPermission(PermissionID.FILEIO);
            }
        } catch (Throwable t) {}
        try {
            exist = directory.exists();

            if (!exist){
                System.out.println("Error: "+"Directory "+path+" does not exist!");
                return false;
            }
            isdirectory = directory.isDirectory();
            if (!isdirectory){
                System.out.println("Error: "+path+" is not a directory");
                return false;
            }
            // Only the folder's direct entries are passed to deleteFile; the result is true even
            // when single deletions fail, and exceptions are swallowed.
            String[] names = directory.list();
            for (int i = 0; i < names.length; i++)
                deleteFile(path, names[i]);
        } catch (Throwable t) {
        }
        return true;
    }
  // whether the path, its parent steps resolved, lies in the folder or is the folder
  private boolean isInside(String path, String folder) {
      try {
          // Path.startsWith compares whole name elements, so a sibling folder whose name merely
          // begins with the folder's name does not count; a null folder or canonicalisation error
          // gives false.
          return folder != null && new File(path).getCanonicalFile().toPath().startsWith(new File(folder).getCanonicalFile().toPath());
      } catch (IOException e) {
          return false;
      }
  }
  /**
   * Ends a failed upload; the record buffer is kept.
   */
  void errorSession() {
      fileUploader = null;
        Messages.statusUpload = "";
        setStatus (Messages.err4, Messages.UploadError);
        ias.setTimer_RP(Messages.Clear);
  }
  @Override
    public void run() {
        while (running) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
    }
   public void init() {
        System.out.println("VERSION:1.3.19.3");
        System.out.println("Mp3 Dll version");
        // DllOk starts false, so every audio operation refuses until the engine reports ready.
        Messages.DllOk = false;
        try {
            if ( (Class.forName("com.ms.security.PolicyEngine")) != null ) {
                PolicyEngine.assertPermission(PermissionID.FILEIO);
                PolicyEngine.assertPermission(PermissionID.PROPERTY);

            }
        } catch (Throwable t) {
//            do nothing
        }

        // Constructing Messages sets up the shared state, which setHTMLParameters fills from the
        // page.
        new Messages(this);
        Messages.setHTMLParameters ();
        ias = new InterfaceConnector (this);
        System.out.println ("current Java specification version: " + System.getProperty ("java.specification.version"));
        // Registration and time-limit errors show a status and skip audio setup; other parameter
        // errors are both checked, and the later status replaces the earlier one.
        if (Messages.iparamRegistration || Messages.incorrectTimeLimit) {
            if (Messages.iparamRegistration) {
                setStatus (Messages.err5, Messages.IPError);
            } else if (Messages.incorrectTimeLimit) {
                setStatus (Messages.err9, Messages.LicenseExpired);
            }
        } else {
            if (Messages.iparamServerScript) {
                Messages.incorrectParameters = true;
                setStatus (Messages.err6, Messages.ParamSSError);
            }
            if (Messages.incorrectKeyFile) {
                Messages.incorrectParameters = true;
                setStatus (Messages.err8, Messages.KeyFileError);
            }

            // The engine and preloader are created only when the parameters are correct; otherwise
            // nAudio stays null.
            if (!Messages.incorrectParameters) {
                setBackground(Messages.GUI_BG);
                nAudio = new NativeAudio (this);
                preLoader = new RPPreLoader(this);
            }
        }
        // The worker thread is started whether or not setup succeeded.
        if (mainThread == null) {
            mainThread = new Thread(this);
            mainThread.start();
        }
    }
  /**
   * Replaces the connector and reports whether the new one is alive.
   */
  public boolean getInterfaceAppletAgain(){
    ias = new InterfaceConnector (this);
    return ias.isInterfaceAlive();
  }
}
