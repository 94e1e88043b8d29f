/*
 * Runnable that aborts the service's current upload client when one is set, discarding any
 * exception the abort throws.
 */
package com.galvonex.tlcsl.screenrecordlib;

class AbortUploadTask implements Runnable {
	final UploadFacebookService service;
	AbortUploadTask(UploadFacebookService s){
		service = s;
	}
  @Override
  public void run() {
      try {
    	  if(service.uploadClient != null)
    		  service.uploadClient.abort();
      } catch (Exception e) {
      }
  }
};
