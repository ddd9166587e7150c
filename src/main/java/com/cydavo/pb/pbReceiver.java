/*
 * Base receiver: init keeps the worker, and each packet's text is logged through it; subclasses
 * call super for that logging.
 */
package com.cydavo.pb;

public class pbReceiver{
  public mainThread thread;
  
  public void init(mainThread thread, ArgTable at){
    this.thread = thread;
  }
  public void receivePacket(Packet packet){
    thread.sendLog(packet.toString());
  }
}
