/*
 * Forwards status, timer, level and dialog results from the RPApplet to a user interface. When
 * Messages.interfaceType is 2 it calls methods found by reflection on a sibling applet named
 * "InterfaceApplet"; otherwise it builds JavaScript call strings and evaluates them in the page
 * window. Each public notifier wraps its arguments in an array and queues a pair of target and
 * arguments. The thread started at the end of the constructor polls that queue and drains it in
 * order. Level values can also be sent to a sound level applet through its setIndicatorValue
 * method.
 */
import java.util.Vector;

import netscape.javascript.JSObject;

/*
this class launches commands for the interface apppet.
it does this by putting the commands in a queue 
which a seperated thread is emptying.
*/

class InterfaceConnector extends Thread {
  /* Queue-Interface: each command a method (or a function's name) and its arguments */
  private Vector commands=new Vector();

  /**
   * Page window for the JavaScript path; it stays null when interfaceType is 2 or when all 20
   * lookup attempts fail.
   */
  JSObject win;

  private Object interfaceApplet;
  private Object levelApplet;  
  /**
   * Found by name on interfaceApplet in the constructor; if no public method has that name the
   * field stays null and the matching notifier drops its call, and among overloads the last one
   * listed wins.
   */
  private java.lang.reflect.Method setStatus_RP,report_RP,setTimer_RP;
  private java.lang.reflect.Method addName,setFilename,confirmOpen,confirmRecord;
  private java.lang.reflect.Method setRecordLevel;
  /**
   * First public method with this name on levelApplet, or null.
   */
  private java.lang.reflect.Method setIndicatorValue;
  
  /**
   * Last timer text queued, so setTimer_RP can skip repeated values.
   */
  private String prevTime=new String();

  boolean running=true;
  
  /**
   * Raised by run while it drains a batch; addCommand waits in 170 ms steps until it is lowered.
   */
  private boolean commandsLocked;
  /**
   * Kept even when the notification itself is dropped, so getStatusNum and getStatusStr report the
   * last status given.
   */
  private int statusBackupNum=0;
  private String statusBackupStr="";

  public void shutdown(){
    this.running=false;
  }

  public String getStatusStr(){
    return statusBackupStr;
  }

  /**
   * The target is a reflected Method on the applet path or a JavaScript function name on the page
   * path; run tells the two apart by the target's type.
   */
  private void addCommand(Object prop, Object command){
    int count=0;
    while(true){
      if(!commandsLocked){
	commands.addElement(new Object[]{prop,command});
	break;
      }
      count++;
      try {
	// wait while the queue is being processed
	if(count!=0){
	  Thread.currentThread().sleep(170L);
	}
      } 
      catch(InterruptedException e) {}
    }    
  }
  
  public int getStatusNum(){
    return statusBackupNum;
  }

  public InterfaceConnector(RPApplet rp) {
    // Skipped on macOS. Polls up to 20 times with 500 ms sleeps after misses, so it gives up after
    // about 10 seconds.
    if(Messages.useLevelApplet && !Messages.macOS){
      try{	
	int count=0;
	while(true){
	  System.out.println("Trying to get SoundLevelApplet");
	  levelApplet = rp.getAppletContext().getApplet("SoundLevelApplet");
	  if(levelApplet==null){
	    Thread.currentThread().sleep(500L);
	  }
	  count++;
	  // Stops once the applet is found or count reaches 20.
	  if(!(levelApplet==null && count<20)){
	    break;
	  }
	}
	if(levelApplet==null){
	  System.out.println("ERROR: SoundLevelApplet not found!!!");
	}
      }catch(InterruptedException ee){
	ee.printStackTrace();
      }         	   
      if(levelApplet!=null){ 
	try{
	  java.lang.reflect.Method methodList[];
	  methodList=levelApplet.getClass().getMethods();
	  for(int i=0;i<methodList.length;i++) {
	    if(methodList[i].getName().equals("setIndicatorValue")) {
	      setIndicatorValue=methodList[i];
	      break;
	    }
	  }
	} 
	catch (Exception e) {
	  System.out.println("err during defining indicator applet methods inside RPApplet "+e);
	}	
      }     
    }
    
    // Only one route is set up: the page window, or the interface applet and its methods.
    if(Messages.interfaceType!=2){
      int count=0;
      while (true){
	try{
	  // Cleared before each attempt so a failed getWindow leaves null and the loop retries.
	  this.win = null;
	  if(count>0){
	    Thread.currentThread().sleep(500L);
	  }
	  this.win = JSObject.getWindow(rp);
	} catch (Throwable t) {
	  System.out.println("Error: JSObject.getWindow()");
	  t.printStackTrace();
	}
	count++;
	if(!(this.win==null && count<20)){
	  break;
	}
      }
      if(this.win==null){
	System.out.println("ERROR: Cannot obtain HTMLWindow Object.");
      }
    }
    else{
      try{
	int count=0;
	while(true){
	  System.out.println("Trying to get Interface applet");
	  this.interfaceApplet = rp.getAppletContext().getApplet("InterfaceApplet");
	  if(this.interfaceApplet==null){
	    Thread.currentThread().sleep(500L);
	  }
	  count++;
	  if(!(this.interfaceApplet==null && count<20)){
	    break;
	  }
	}
	if(this.interfaceApplet==null){
	  System.out.println("Error: InterfaceApplet not found!!!");
	}
      }catch(InterruptedException ee){
	ee.printStackTrace();
      }       
      if(this.interfaceApplet!=null){
	try{
	  java.lang.reflect.Method methodList[];
	  methodList=this.interfaceApplet.getClass().getMethods();
	  
	  // Matching is by name only; parameter types are not checked.
	  for(int i=0;i<methodList.length;i++) {
	    if(methodList[i].getName().equals("setStatus_RP")) {
	      this.setStatus_RP=methodList[i];
	    } else if(methodList[i].getName().equals("report_RP")) {
	      this.report_RP=methodList[i]; 
	    } else if(methodList[i].getName().equals("setRecordLevel")){
	      this.setRecordLevel=methodList[i];
	    } else if(methodList[i].getName().equals("setTimer_RP")){
	      this.setTimer_RP=methodList[i];
	    } else if(methodList[i].getName().equals("addName")){
	      this.addName=methodList[i];
	    } else if(methodList[i].getName().equals("setFilename")){
	      this.setFilename=methodList[i];
	    } else if(methodList[i].getName().equals("confirmOpen")){
	      this.confirmOpen=methodList[i];
	    } else if(methodList[i].getName().equals("confirmRecord")){
	      this.confirmRecord=methodList[i];
	    } 
	  }
	} catch (Exception e) {
	  System.out.println("err "+e);
	}
      }
    }
    // Started last so the queue thread sees the fields resolved above.
    start();
  }

  public void confirmOpen(int res,String txt){
    if(Messages.interfaceType==2){
      if(this.confirmOpen==null)return;
      String var[]=new String[2];
      var[0]=String.valueOf(res);
      var[1]=txt;  
      this.addCommand(this.confirmOpen,var); // method and command
    } else{	
      // The page function gets text first, then the code: confirmOpen(1,"ok") becomes
      // confirmOpen('ok','1'); while the applet method gets the code first.
      String var[]=new String[2];
      var[0]=txt;
      var[1]=String.valueOf(res);	
      this.addCommand("confirmOpen",var);
    }
  }

  public void addName(String txt){
    if(Messages.interfaceType==2){
      if(this.addName==null)return;
      String var[]=new String[1];
      var[0]=txt;	
      this.addCommand(this.addName,var);
    } else{
      String var[]=new String[1];
      var[0]=txt;		
      this.addCommand("addName",var);
    }
  }

  public void setFilename(String txt){
    if(Messages.interfaceType==2){
      if(this.setFilename==null)return;
      String var[]=new String[1];
      var[0]=txt;	
      this.addCommand(this.setFilename,var);
    } else{	
      String var[]=new String[1];
      var[0]=txt;	
      this.addCommand("setFilename",var);
    }
  } 

  public void report_RP(int state, String txt) {
    if(Messages.interfaceType==2){
      if(this.report_RP==null)return;
      String var[]=new String[2];
      var[0]=String.valueOf(state);
      var[1]=txt;   
      this.addCommand(this.report_RP,var); // method and command
    } else	{
      
      String var[]=new String[2];
      var[0]=txt;
      var[1]=String.valueOf(state);
      this.addCommand("report_RP",var);
    }
  }


  /**
   * Sleeps 200 ms while the queue is empty; otherwise locks it and empties it in arrival order.
   */
  public void run(){ 
    while(running){
      if(commands.size()==0){
	try {
	  Thread.currentThread().sleep(200);
	} 
	catch(InterruptedException e) {}
      }
      else {	
	this.commandsLocked=true;
	while(commands.size()>0){
	  Object[] next=(Object[])commands.remove(0);
	  if(Messages.interfaceType==2){
	 	
	    java.lang.reflect.Method exec = (java.lang.reflect.Method)next[0];	
	    Object[] param= (Object[])next[1]; 	
	    try{		
	      // setIndicatorValue entries go to the level applet and every other method to the
	      // interface applet.
	      if(Messages.useLevelApplet && !Messages.macOS){
		if (exec.getName().equals("setIndicatorValue")){
		  exec.invoke(this.levelApplet,param);
		} else {
		  exec.invoke(this.interfaceApplet,param);
		}
	      } else{
		exec.invoke(this.interfaceApplet,param);
	      }
	      
	    } catch(Exception es){
	      System.out.println("RP:exec method "+exec.toString()+" error "+es);
	    }
	  
	  } else {
	    Object obj=next[0];
	    // On the page path the only Method entries come from setRecordLevel's indicator call; they
	    // go to the level applet if present and are then skipped, never turned into script.
	    if(obj.getClass().toString().equals("class java.lang.reflect.Method")){
	      if(Messages.useLevelApplet && !Messages.macOS){
		java.lang.reflect.Method exec = (java.lang.reflect.Method)obj;
		Object[] param= (Object[])next[1]; 
		if(this.levelApplet!=null){
		  try{	
		    exec.invoke(this.levelApplet,param);
		    
		  } catch(Exception es){
		    System.out.println("bla");
		  }
		}	 
	      }	
	      continue;
	    }
	    String key=(String)obj;
	    String[] param = (String[])next[1];
	    String com=key+"(";
	    for(int i=0;i<param.length;i++){
	      /* escape the argument for a single-quoted JS string literal */
	      String arg=String.valueOf(param[i]).replace("\\","\\\\").replace("'","\\'").replace("\n","\\n").replace("\r","\\r");
	      if(i!=0) com=com+",";
	      com=com+"'"+arg+"'";
	    }	
	    // For example setStatus_RP(3,"Recording") yields setStatus_RP('Recording','3');
	    final String s=com+");";
	    try{
	      // Each script runs on its own thread so a slow or failing eval does not hold the queue;
	      // run does not wait, so successive scripts may overlap and their order is not fixed.
	      new Thread(){
		public void run(){
		  boolean succ=false; 
		  int c=0;
		  for(;!succ && c<20;){	
		    
		    try{	      
		      // The first attempt runs immediately, later ones after 400 ms, up to 20 attempts in
		      // all.
		      if(++c>1){
			Thread.currentThread().sleep(400L);			
		      }		    								
		      InterfaceConnector.this.win.eval(s);		   
		      succ=true;
		    } catch(Throwable t){
		      System.out.println("JSException "+t);
		      System.out.println("Trying to execute command again...");
		    }
		  }	  
		  if(c==20 && !succ)System.out.println("Failed to execute the following command!: "+s);
		}
	      }.start();
	    } catch (Exception e){
	      System.out.println("exception "+e);		
	      this.commandsLocked=false;
	    }		  		
	  }		
	}		
	// Lowered only after the whole batch, including entries added before the lock was raised.
	this.commandsLocked=false;
      }
    }  
  }

  /**
   * Records the status before choosing a route, so the backup is updated even if the call is then
   * dropped.
   */
  public synchronized void setStatus_RP(int type, String txt){  
    this.statusBackupNum=type;
    this.statusBackupStr=txt;
    if(Messages.interfaceType==2){
      if(this.setStatus_RP==null)return;
      String var[]=new String[2];
      var[0]=String.valueOf(type);
      var[1]=txt;     
      this.addCommand(this.setStatus_RP,var); // method and command
    } else	{
      String var[]=new String[2];
      var[0]=txt;
      var[1]=String.valueOf(type);
      this.addCommand("setStatus_RP",var);
    }
  }  
  
  public void setTimer_RP(String txt){    
    // Only a changed timer text is queued; the first call always differs from the empty initial
    // value.
    if(!txt.equals(this.prevTime)){
      this.prevTime=txt;
      if(Messages.interfaceType==2){
	if(this.setTimer_RP==null)return;
	String var[]=new String[1];
	var[0]=txt;		
	this.addCommand(this.setTimer_RP,var);	
      } else {	
	String var[]=new String[1];
	var[0]=txt;	
	this.addCommand("setTimer_RP",var);				
      }
    }
  }

  public void setRecordLevel(int level){
    if(Messages.interfaceType==2){
      if(this.setRecordLevel==null)return;
      // The interface applet receives the level as a String.
      Object[] param=new Object[1];
      param[0]=String.valueOf(level);
      this.addCommand(this.setRecordLevel,param);
    } else{
      String var[]=new String[1];
      var[0]=String.valueOf(level);
      this.addCommand("setRecordLevel",var); 
    }
    
    // A second queue entry sends the same level to the level applet as an Integer, on either
    // interface route.
    if(Messages.useLevelApplet && !Messages.macOS){
      if(this.setIndicatorValue==null)return;
      Object[] param2=new Object[1];
      param2[0]=new Integer(level);
      this.addCommand(this.setIndicatorValue,param2);
    }
  }

  /**
   * Reports only whether the interface applet was found, so it is false on the page path.
   */
  public boolean isInterfaceAlive(){
    if(this.interfaceApplet!=null)return true;
    else return false;
  }

  /**
   * Same argument order rule as confirmOpen: code first for the applet, text first for the page
   * script.
   */
  public void confirmRecord(int res,String txt){
    if(Messages.interfaceType==2){
      if(this.confirmRecord==null)return;
      String var[]=new String[2];
      var[0]=String.valueOf(res);
      var[1]=txt;  
      this.addCommand(this.confirmRecord,var); // method and command	
    } else	{
      String var[]=new String[2];
      var[0]=txt;
      var[1]=String.valueOf(res);			
      this.addCommand("confirmRecord",var);
    }
  }
}
