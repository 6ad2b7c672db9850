package com.lorleria.jcap;

/**
 * Implemented by work that can be asked to stop before it finishes.
 */
public interface Interruptible {


  /** Requests that the running work stops as soon as possible. */
   public void cancel();

}
