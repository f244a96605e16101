/*
 * Connects the applet to a native audio library. The public jRecord, jPlay, jStreamPlay, jPause
 * and jStop methods start native actions and set the rec, play, streamplay and pause flags. A
 * thread started in the constructor polls those flags every 15 ms, drains encoded blocks into
 * recBuffer while recording, and feeds chunks from playBuffer to the library while playing. In
 * both modes that thread reports time, level and status to the RPApplet. new16k sets up the native
 * MPEG object and its record mode, and delete16k ends the thread before releasing that object.
 */
import java.io.IOException;

/**
 * NativeAudio is used for communicate with a native DLL.
 * It provide interface for jRecord, jPlay, jPause, jStop and some other methods.
 *
 */
public class NativeAudio implements Runnable
{

  RPApplet protocol;
  /**
   * Holds recorded data: jRecord resets it, the polling thread appends blocks to it, and jPlay
   * replays it from the start.
   */
  DataLine recBuffer;
  /**
   * Source that the polling thread reads during playback: recBuffer for jPlay, or the caller's
   * line for jStreamPlay.
   */
  DataLine playBuffer;
  /**
   * Scratch block that GetBufferRecord fills before each write to recBuffer.
   */
  byte[] encBuffer;
  byte[] encBuffer1;
  /**
   * Chunk passed to SetBuffer; its content is kept across polls so a chunk the library refused can
   * be sent again unchanged.
   */
  byte[] encBufferPlayer;
  /**
   * Byte count of the chunk in encBufferPlayer; a read result of -1 marks the end of the source.
   */
  int countEnc = 0;
  int countEnc1 = 0;
  /**
   * Set once the final chunk has been sent; it ends the feeding loop and is passed to SetBuffer as
   * the last-chunk argument.
   */
  boolean flag = false;
  boolean firsttime = true;
  /**
   * FunGetError fills it with zero-terminated text, and only the bytes before the first zero are
   * reported.
   */
  byte[] errBuffer = new byte[300];
  String errStr;
  /**
   * These one-element arrays serve as output parameters of the native time queries and are then
   * passed to setJsTimer.
   */
  double fRecTime[] = new double[1];
  double fPlayTime[] = new double[1];
  double curRecTime[] = new double[1];
  double curPlayTime[] = new double[1];
  boolean rec;
  boolean pause;
  boolean play;
  boolean stop;
  boolean streamplay;
  boolean buffering;
  /**
   * True when the last chunk was accepted; while false, the next poll resends the same chunk
   * instead of reading a new one.
   */
  boolean written = true;
  boolean res;
  /**
   * Counts poll cycles so that garbage collection is requested once every 5000 of them.
   */
  int cycle = 0;
  /**
   * Shared by the frequency and bitrate checks, so at most one unsupported-mode message is printed
   * and reported per instance.
   */
  boolean frequencyErrorReported=false;
  /**
   * Only delete16k clears it; the polling loop tests it once per cycle.
   */
  private volatile boolean running = true;

  Thread nativeThread;

  // ************ Native Method ****************

  public native boolean NewJavaClass4800();
  public native boolean DeleteJavaClass4800();
  public native boolean FunGetError(byte[] errbuff);
  public native boolean NewNativeCodec();
  public native boolean DeleteNativeCodec();
  public native int FunGetMaxSample();
  public native boolean FunGetTimeRecording(double[] fTime);
  public native boolean FunIsStopRecording(double[] timerec);
  public native boolean FunGetTimePlaying(double[] fTime);
  public native boolean FunIsStopPlaying(double[] timeplay);



  public native boolean SetSamplesPerSec(int rate);
  public native short GetFrequencyDiapasonRecord(int[] freq);



  public native boolean SetFormatTag(int formatTag);
  public native void SetNumChannelsRecord( int channels);
  public native void SetFrequencyRecord( int dwords );
  public native void SetBitRateRecord( int dwords );
  public native short GetBufferRecord(byte[] encbuff);
  public native boolean RecordBuffer();
  public native boolean PlayBuffer();
  public native short GetBitRateDiapasonRecord( int freq, short[] brates);

  public native boolean FunGetIsBuffering();
  public native boolean Stop();
  public native boolean Pause();
  public native boolean Record();
  public native boolean Play();

  public native boolean NewJavaMpeg();
  public native boolean DeleteJavaMpeg();
  public static native int GetVersion();

  public native short GetBuffer(byte[] encbuff);
  public native boolean SetBuffer(byte[] encbuff,int size, boolean bflag);

  //******************************************

  public DataLine  getRecBuffer()   { return recBuffer; }

  /**
   * Creates the native MPEG object, then sets frequency, bitrate and channels only if
   * acceptRecModeMpeg finds them in the library's lists. A rejected mode returns false with the
   * native object already created; otherwise the result of NewJavaMpeg is returned.
   */
  public boolean new16k(){
    synchronized(this) {
      GetVersion();
      res = NewJavaMpeg();
      // checking if recording mode is supported
      if (!acceptRecModeMpeg(Messages.MpegFrequency,Messages.MpegRecordBitrate)) return false;

      SetFrequencyRecord(Messages.MpegFrequency);
      SetBitRateRecord(Messages.MpegRecordBitrate);
      SetNumChannelsRecord(Messages.MpegNumChannel);

      return res;
    }
  }

    public boolean delete16k(){
        // Stops the polling loop; the join below waits until the current cycle, including any
        // inner drain or feed loop, has finished.
        running = false;
        // the library is released only once the thread that calls it has ended
        try { nativeThread.join(); } catch (InterruptedException e) {}
        synchronized (this) {
            nativeThread = null;
            try {
              res = DeleteJavaMpeg();
            } catch (UnsatisfiedLinkError e) { // the library never loaded: nothing to release
              res = false;
            }
        }
        System.runFinalization();
        return res;
    }


  /**
   * Passes the elapsed recording time to the timer only when the native query succeeds.
   */
  private void setTimeRecording(){

      if (FunGetTimeRecording(curRecTime)){
        protocol.setJsTimer(curRecTime);
      }
  }


  /**
   * restart moves recBuffer back to its beginning. Clearing flag and setting written make the next
   * poll read a fresh first chunk, and play mirrors Play() so chunks are fed only if the library
   * started.
   */
  public synchronized boolean jPlay() {
    flag = false;
    firsttime = true;
    playBuffer=recBuffer;
    playBuffer.restart();
    written=true;
    res = Play();
    play=res;
    return res;
  }

  /**
   * The source and chunk state are set before Play(), so the polling thread finds them ready once
   * streamplay becomes true.
   */
  public boolean jStreamPlay(DataLine dline){
    playBuffer=dline;
    firsttime = true;
    flag = false;
    written=true;
    synchronized(this){
      streamplay=Play();
    }
    return streamplay;
  }

  public boolean isPlay() { return play; }

  public boolean isRec() { return rec; }


  /**
   * Returns true if freq is one of Messages.freq; otherwise it reports the frequency once per
   * instance and returns false.
   */
  private boolean acceptRecModeWave(int freq)
  {
    for (int i=0;i<Messages.freq.length;i++)
      if (freq==Messages.freq[i]) return true;
    if (!frequencyErrorReported) {
        System.out.println("Frequency " + String.valueOf(freq) + " is not supported");
        protocol.report(0,"Frequency " + String.valueOf(freq) + " is not supported");
        frequencyErrorReported=true;
    }
    return false;
  }

    /**
     * Only pause is cleared here; rec, play and streamplay stay set until the polling thread sees
     * the library report the stop.
     */
    public synchronized boolean jStop(){
      res=Stop();
      pause = false;
      return res;
    }

    /**
     * pause takes the result of Pause(), so the polling thread skips its work only if the library
     * actually paused.
     */
    public synchronized boolean jPause(){
      res=Pause();
      pause = res;
      if(Messages.useLevelApplet)
        protocol.setRecordLevel(0);
      return res;
    }

    public boolean isPause(){ return pause; }


    /**
     * Puts a new FileDataLine in place of the recording store; recBuffer no longer refers to the
     * previous object.
     */
    public void reInitBuffers(){

      recBuffer=new FileDataLine(2);
    }

    /**
     * A polling loop with a 10 ms sleep. Recorded blocks are written with the fixed size
     * Messages.RecBufferGetSize, and a playback read shorter than Messages.EncBufferSize sets flag
     * to mark the last chunk.
     */
    private void runOld() {
        int buffersize = 0;
        while (true) {
            try {
                Thread.sleep(10);
            }   catch (Exception e) {
            }
            if (rec && !pause) {
                if (FunGetError(errBuffer)){
                    // Only the timer update depends on this check; the flags below are cleared and
                    // the stop is sent in every error case.
                    if (FunIsStopRecording(fRecTime))
                         protocol.setJsTimer(fRecTime);

                         rec = false;
                         pause = false;
                         protocol.STOP_RP("From Applet 1");
                    errStr = new String(errBuffer);
                    int i = errStr.indexOf(0);
                    errStr = errStr.substring(0,i);
                    protocol.report(0,errStr);
                }
                else
                 if (FunIsStopRecording(fRecTime)){
                     rec = false;
                     pause = false;
                     protocol.setJsTimer(fRecTime);
                     protocol.STOP_RP("From Applet 2");
                 }
                 else{
                    while (rec) {
                       buffersize = GetBuffer(encBuffer);
                       if (buffersize <= 0) break;
                       recBuffer.write(encBuffer, Messages.RecBufferGetSize);
                       setTimeRecording();
                       if(!pause)
                           protocol.setRecordLevel( FunGetMaxSample() );
                       else
                          protocol.setRecordLevel(0);
                   }
                }
            }
            if (play || streamplay) {
              if (!pause) {
                if (FunGetError(errBuffer) ) {
                      if (FunIsStopPlaying(fPlayTime))
                          protocol.setJsTimer(fPlayTime);
                             play = false;
                             pause = false;
                             streamplay=false;
                             flag = false;
                        protocol.STOP_RP("From Applet 3");
                          errStr = new String(errBuffer);
                          int i = errStr.indexOf(0);
                          errStr = errStr.substring(0,i);
                          protocol.setStatus(Messages.err1,Messages.UnknownErr);
                  } else
                      if (FunIsStopPlaying(fPlayTime)){
                          play = false;
                          streamplay=false;
                          pause = false;
                          flag = false;
                          setTimePlaying();
                          protocol.STOP_RP("From Applet 4");
                      }
                      else{
                          if (streamplay){
                            if (FunGetIsBuffering()){
                              protocol.setStatus(Messages.msg9,Messages.Buffering);
                              buffering=true;
                            }
                            else buffering=false;
                          }
                          // Keeps handing chunks to SetBuffer while the library accepts them,
                          // reading the next chunk after each acceptance unless the last one was
                          // already sent.
                          while ((play || streamplay) && (SetBuffer(encBuffer,countEnc,flag))) {
                            setTimePlaying();

                            if ((play || streamplay) && !flag) {
                              try{
                                countEnc = playBuffer.read(encBuffer, 0, Messages.EncBufferSize);
                              }catch(Exception e){
                              }

                              if (countEnc == Messages.EncBufferSize) {
                                flag = false;
                              } else {
                                flag = true;
                              }
                            }
                          }
                          setTimePlaying();
                    }
                }
            }
        }
    }



  //******************************************
  public synchronized boolean jRecord() {
      // recBuffer is reset before Record() so new blocks start from empty. rec follows the native
      // result, so the thread drains data only if recording began.
      flag = false;
      if (recBuffer != null)
        recBuffer.reset();
      res = Record();
      rec = res;
      return res;
  }


    /**
     * Buffer sizes come from Messages. The started thread makes no native calls until a rec, play
     * or streamplay flag is set.
     */
    public NativeAudio(RPApplet protocol) {
    this.protocol = protocol;
    encBuffer = new byte[Messages.BufferSize];
    encBuffer1 = new byte[Messages.BufferSize];
    encBufferPlayer = new byte[Messages.MpegSendToDllBufferSize];
    recBuffer = new FileDataLine(2);
    if(Messages.DEBUG)
       System.out.println( "recBuffer: " +((Messages.TimeLimit*Messages.FramesPerSec)*Messages.EncFrameSize) );
    nativeThread = new Thread(this);
    nativeThread.start();
  }


    /**
     * Each cycle sleeps 15 ms, then does recording work if rec is set and not paused, and playback
     * work if play or streamplay is set and not paused. Any error or reported stop clears these
     * flags, so later cycles idle.
     */
    private void runNew(){
        int size  = 0;
        while(running) {
          try{
              cycle++;
              // At 15 ms of sleep per cycle, 5000 cycles take at least 75 seconds between
              // collection requests.
              if(cycle == 5000){
                System.gc(); // freeing memory
                cycle = 0;
              }
              Thread.sleep(15);
          }catch(Exception e){}
          if ( rec && !pause )
          {
             if ( FunGetError(errBuffer) ){

               if ( FunIsStopRecording(fRecTime) )
                   protocol.setJsTimer(fRecTime);

               rec = false;
               pause = false;

               recBuffer.setEOF();
               protocol.setStatus(Messages.msg4,Messages.Stopped);
               if(Messages.useLevelApplet)
                  protocol.setRecordLevel(0);
               // The text before the first zero byte of errBuffer is the message passed to report.
               errStr = new String(errBuffer);
               int i = errStr.indexOf(0);
               errStr = errStr.substring(0,i);
               protocol.report(0,errStr);
             }
             else
               if ( FunIsStopRecording(fRecTime) ){
                 // A normal stop also clears play and streamplay, whereas the error case above
                 // clears only rec and pause.
                 rec = false;
                 play = false;
                 streamplay=false;
                 pause = false;
                 setTimeRecording();
                 protocol.setJsTimer(fRecTime);

                 recBuffer.setEOF();
                 protocol.setStatus(Messages.msg4,Messages.Stopped);
                 if(Messages.useLevelApplet)
                    protocol.setRecordLevel(0);
               }
               else{
                 size = 0;

                 // Drains every block ready in this cycle. A result of 0 or -1 ends the loop, and
                 // any other value is a byte count, so -512 writes 512 bytes.
                 size = GetBufferRecord(encBuffer);

                 while ( ( size != 0 ) && ( size != -1 ) ) {

                   // a negative size other than -1 is taken by its magnitude
                   if(size<0)size *= (-1);
                   recBuffer.write(encBuffer,size);
                   if(!pause){
                     protocol.setRecordLevel(FunGetMaxSample());
                   }
                   else{
                      protocol.setRecordLevel(0);
                   }

                   setTimeRecording();
                   Thread.currentThread().yield();

                   size = GetBufferRecord(encBuffer);
               }
             }
          }


          if (play || streamplay) {
            if (!pause) {
              if (FunGetError(errBuffer)) {
                int i;
                 if (FunIsStopPlaying(fPlayTime)){
                   protocol.setJsTimer(fPlayTime);
                 }
                 play = false;
                 pause = false;
                 streamplay=false;
                 flag = false;
                 protocol.setStatus(Messages.msg4,Messages.Stopped);
                 protocol.stopVimasPlayer(); // stop the player
                 errStr = new String(errBuffer);
                 i = errStr.indexOf(0);
                 errStr = errStr.substring(0,i);
                 System.out.println("error="+errStr);
                 protocol.setStatus(Messages.err1,Messages.UnknownErr);
              } else
                  if (FunIsStopPlaying(fPlayTime) && (!buffering)){
                      play = false;
                      streamplay=false;
                      pause = false;
                      flag = false;
                      setTimePlaying();
                      protocol.setStatus(Messages.msg4,Messages.Stopped);
                      protocol.stopVimasPlayer(); // stop the player
                  }
                  else{
                      setTimePlaying();
                      if (streamplay){
                        if (FunGetIsBuffering()){
                          protocol.setStatus(Messages.msg9,Messages.Buffering);
                          buffering=true;
                        }
                        else buffering=false;
                      }
                      // Feeds chunks until one is refused, the last one is sent, or playback
                      // stops. A new chunk of up to MpegSendToDllBufferSize bytes is read only
                      // after the previous one was accepted.
                      do{

                        try{
                          if (written)  countEnc= playBuffer.read(encBufferPlayer,0,Messages.MpegSendToDllBufferSize);
                        }catch(IOException e){break;}

                        // At end of source with no last chunk sent yet, an empty chunk marked as
                        // last closes the stream, and flag takes SetBuffer's result.
                        if (countEnc==-1 && !flag) flag=SetBuffer(encBufferPlayer,0,true);
                        if (countEnc==-1 || countEnc==0) break;
                        // A short read is the final chunk. With a chunk size of 4096, a 1000-byte
                        // read sets flag, sends those bytes as last, and ends the loop.
                        if (countEnc<Messages.MpegSendToDllBufferSize){
                          flag=true;
                        }
                        setTimePlaying();
                        Thread.currentThread().yield();

                        written=SetBuffer(encBufferPlayer,countEnc,flag);
                      }while (written && (play||streamplay) && !flag);
                  }
            }
          }
        }

    }

    /*
    * Function for setting time counter.
    */

    private void setTimePlaying(){

        // Status follows the mode: Playing for jPlay, and Streaming or Buffering for a stream.
        // Nothing is updated when the time query fails.
        if(FunGetTimePlaying(curPlayTime)){
            if (play)
                protocol.setStatus(Messages.msg5,Messages.Playing);
            if (streamplay && !buffering)
                protocol.setStatus(Messages.msg10,Messages.Streaming);
            if (streamplay && buffering)
                protocol.setStatus(Messages.msg9,Messages.Buffering);
            protocol.setJsTimer(curPlayTime);
        }
    }




  /**
   * Checks freq against up to 20 frequencies from the library, then rate against up to 20 bitrates
   * for that frequency. Each do-while tests index 0 even when the count is 0. For example, a count
   * of 3 with {8000, 16000, 22050} matches freq 16000 at i=1 and stops there.
   */
  private boolean acceptRecModeMpeg(int freq, int rate)
  {
    boolean ok_freq=false;
    boolean ok_rate=false;
    int[] freqs=new int[20];
    short[] brates=new short[20];
    short freq_count=GetFrequencyDiapasonRecord(freqs);
    int i=0;
    do {
      if (freqs[i]==freq) ok_freq=true;
      i++;
    }   while (ok_freq==false && i<freq_count);
    if (ok_freq==false){
    if (!frequencyErrorReported) {
        System.out.println("Frequency " + String.valueOf(freq) + " is not supported");
        protocol.report(0,"Frequency " + String.valueOf(freq) + " is not supported");
        frequencyErrorReported=true;
        }
      return false;
    }

    short br_count=GetBitRateDiapasonRecord(freq,brates);
    i=0;
    do {
      if (brates[i]==rate) ok_rate=true;
      i++;
    }   while (ok_rate==false && i<br_count);

    if (ok_rate==false){
      if (!frequencyErrorReported) {
        System.out.println("Bitrate " + String.valueOf(rate) + " is not supported for frequency " + String.valueOf(freq));
        protocol.report(0,"Bitrate " + String.valueOf(rate) + " is not supported for frequency " + String.valueOf(freq));
        frequencyErrorReported=true;
        }
        return false;
    }
    return true;
  }

    /**
     * The polling thread runs runNew until delete16k clears running.
     */
    public void run() {
        runNew();
    }

    public boolean isStreamplay() {
        return streamplay;
    }
}
