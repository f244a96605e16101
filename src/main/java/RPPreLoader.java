/*
 * Makes sure the native library is present, current and loaded, working on a thread started by the
 * constructor. The library and its version file live in Messages.WorkingDir or, when that is null,
 * in the parent of the working directory. run downloads the library if it is missing, if its size
 * differs from Messages.DllLength, or if the version file does not match Messages.DllVer. loadDll
 * then loads the library and calls initDll, and after a download it writes and rechecks the
 * version. The result is left in Messages.DllOk.
 */
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * The RPPreLoader is used for downloading dll from web site
 * and load it to dir.
 *
**/

class RPPreLoader implements Runnable {

    Thread loaderThread;
    RPApplet protocol;
    String UserDir;
    /**
     * Set by installDLL so that loadDll records the version of a freshly downloaded library.
     */
    private boolean writeVer = false;
    private String verfile = new String("");
    private Boolean load = Boolean.TRUE;

    /**
     * True only when the version file exists and its content parses to Messages.DllVer; text that
     * is not a number counts as 0.
     */
    private boolean checkDllVer(){
      int ver=0;

        if (protocol.isExistFile(verfile)){
          String s=protocol.ReadFile(verfile);

          // converting to an integer
            ver = 0;
            try
            {
              ver = Integer.parseInt( s );
            }
            catch( NumberFormatException nferr )
            { }
          if (Messages.DllVer == ver) {
            return true;
          } else {
          System.out.println("DLL VERSION IS INCORRECT!");
            return false;
          }
        } else {
            System.out.println("DLL VERSION FILE DOES NOT EXIST!");
            return false;
        }
    }

    private boolean installDLL(){
      System.out.println("Copying " + Messages.DllUrl + " to " +
      Messages.DllLocalPath + " . . .  ");
      writeVer = true;
      return copyURL(Messages.DllUrl, Messages.DllLocalPath);
    }

    public RPPreLoader() { }

    public RPPreLoader(RPApplet prot) {
      protocol= prot;
      UserDir=findUserDir();
      Messages.TempDir = System.getProperty("java.io.tmpdir");
      Messages.UserDir=UserDir;

      Messages.DllLocalPath =  (Messages.WorkingDir==null ? UserDir : Messages.WorkingDir) + System.getProperty("file.separator") + Messages.DllName;
      verfile = (Messages.WorkingDir==null ? UserDir : Messages.WorkingDir) + System.getProperty("file.separator") + Messages.DllVerFile;

      loaderThread = new Thread(this);
      loaderThread.start();
    }

    /**
     * Returns user.dir cut after its last separator, keeping the separator, so "/a/b/c" gives
     * "/a/b/"; a path with no separator gives an empty string. Property access is asserted first
     * where the com.ms.security classes exist.
     */
    public String findUserDir(){
      String dir=null,sep=null;
      try {
        if ((Class.forName("com.ms.security.PolicyEngine"))!=null){
          PolicyEngine.assertPermission(PermissionID.PROPERTY);
        }
      }catch(ClassNotFoundException e){
        e.printStackTrace();
      }

        sep=System.getProperty("file.separator");
        dir=System.getProperty("user.dir");
        // we cut the last name in a directory path
        dir=dir.substring(0,dir.lastIndexOf(sep)+1);

      return dir;
    }

    /**
     * Both the load and initDll must succeed to set DllOk. After a download, the version reported
     * by the library is written and checked again. Any Exception or Error is reported as a load
     * failure.
     */
    private void loadDll(){
      try {
           System.out.println("loading library "+Messages.DllLocalPath+"...");
          System.load(Messages.DllLocalPath);
          System.out.println("library loaded...");
          protocol.setJsDll(100);// install
          if (protocol.initDll()){
            if (writeVer) {
              protocol.WriteFile(verfile,String.valueOf(protocol.getDllVer()));
              if (checkDllVer()) {
                Messages.DllOk=true;
              } else {
                System.out.println("JUST SAVED DLL FROM SERVER REJECTED BY VERSION ID!\nPLEASE REINSTALL DLL ON SERVER.");
                Messages.DllOk=false;
              }
            } else {
              Messages.DllOk=true;
            }
          }
        } catch (Exception e) {
         System.out.println("Can't load library!!!");
         e.printStackTrace();
         protocol.setStatus(Messages.err3,Messages.LoadDllError);
        } catch (Error e) {
         System.out.println("ERROR: Can't load library");
         e.printStackTrace();
         protocol.setStatus(Messages.err3,Messages.LoadDllError);
        }
    }

     /**
      * Copies source to localfile in reads of up to 4096 bytes, reporting progress as a percentage
      * of Messages.DllLength, so 2048 of 8192 bytes gives 25. An empty download is handled as an
      * I/O failure and returns false.
      */
     private boolean copyURL(String source,String localfile) {
        byte [] data_buff = new byte [4096];
        byte [] dllfile = new byte [Messages.DllLength];

        FileOutputStream outf;
        InputStream in;
        DataInputStream data_in;

        int count = 0, total=0;

        try {
               URL url = new URL(source);
               System.out.println("Opening connection to " + source + "...");
               URLConnection urlc=url.openConnection();
               System.out.println("url.openStream . . .");
               in= urlc.getInputStream();
               data_in = new DataInputStream(
                            new BufferedInputStream(in));
               outf= new FileOutputStream(new File(localfile));
               while (count != -1) {

                 count=data_in.read(data_buff);
                 if (count>0) {
                    total += count;
                    protocol.setJsDll((total*100)/Messages.DllLength);
                    outf.write(data_buff,0,count);
                    outf.flush();
                 }
               }
               data_in.close();
               in.close();
               outf.close();

               if (total==0) throw new IOException();
               System.out.println(total + " byte(s) copied");
               return true;

        } catch (MalformedURLException err1) {
               System.err.println(err1.toString());
               Messages.DllOk=false;
               return false;

        } catch (IOException err2) {
               load = Boolean.FALSE;
               System.out.println("CANNOT INSTALL DLL!");
               err2.printStackTrace();
               Messages.DllOk=false;
               return false;
        }
    }

    public void run(){
      boolean ok = true;

      // A missing library is downloaded, and loadDll runs whatever installDLL returns; a failed
      // load is reported inside loadDll.
      if (!protocol.isExistFile(Messages.DllLocalPath)){
        try {
          protocol.setStatus(Messages.msg1,Messages.LoadDll);
        }catch(Exception ee){}
        // if dll not found install it
        installDLL();
      } else {
        boolean reinstall = false;
        // reinstall when the local dll has the wrong size or version
        if (Messages.DllLength != protocol.getFileSize(Messages.DllLocalPath))
          {
          System.out.println("DLL FILE SIZE DOES NOT MATCH PROPER VALUE!");
          reinstall = true;
          }
        else
          if (!checkDllVer()) reinstall = true;
        if(reinstall) {
          System.out.println("Reinstalling dll file from server...");
          try {
            protocol.setStatus(Messages.msg1,Messages.LoadDll);
          }catch(Exception ee){}
          // Only a failed reinstall skips loading and reports the error below.
          if (!installDLL()) ok = false;
        }
      }

      if(ok) loadDll();
      else {
      Messages.DllOk=false;
      protocol.setStatus(Messages.err3,Messages.LoadDllError);
      }
    }
}
