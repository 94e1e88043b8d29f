/*
 * Dispatches the messages of the service and its clients: client registration, recording commands
 * and three upload pipelines. In each pipeline a case launches an AsyncTask whose result posts the
 * next code. The status and CDN chain runs 7015, 7005, 7016, 7020, 7018. The FB chain runs 9015,
 * 9005, then 9016 and 9007 for each chunk, then 9017 and 9018, and the Hamigame chain runs 5007
 * then 5002. Failures return as delayed retry codes sharing service.retryCount and maxRetryCount,
 * and outcomes are relayed to the Messengers in service.clients, dropping any that throw
 * RemoteException.
 */
package com.galvonex.tlcsl.screenrecordlib;

import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import java.util.Timer;

class ServiceMessageHandler extends Handler {

    final UploadFacebookService service;

    ServiceMessageHandler(UploadFacebookService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {
            case 5002: {
                service.isUploading = false;
                Bundle bundle = msg.getData();
                // Walking from the last index down means remove(i) never shifts a client not yet
                // visited; if either of the two sends fails, that client is removed even if the
                // first send arrived.
                for (int i = service.clients.size() - 1; i >= 0; i--) {
                    try {
                        // A fresh Message is obtained for each client rather than sending one
                        // instance repeatedly, while the same data Bundle is attached to each.
                        Message sendMsg = Message.obtain(null, 5002, null);
                        sendMsg.setData(bundle);
                        service.clients.get(i).send(sendMsg);
                        service.clients.get(i).send(Message.obtain(null, 5004));
                    } catch (RemoteException e) {
                        service.clients.remove(i);
                    }
                }
                // restart runs only after all clients have been told of the success.
                service.restart();
                break;
            }
            case 5003: {
                service.isUploading = false;
                Bundle bundle = msg.getData();
                for (int i = service.clients.size() - 1; i >= 0; i--) {
                    try {
                        Message sendMsg = Message.obtain(null, 5003, null);
                        sendMsg.setData(bundle);
                        service.clients.get(i).send(sendMsg);
                        service.clients.get(i).send(Message.obtain(null, 5004));
                    } catch (RemoteException e) {
                        service.clients.remove(i);
                    }
                }
                service.onHamigameUploadFailed();
                break;
            }
            case 5005:
                for (int i = service.clients.size() - 1; i >= 0; i--) {
                    try {
                        service.clients.get(i).send(Message.obtain(null, 5005));
                    } catch (RemoteException e) {
                        service.clients.remove(i);
                    }
                }
                break;
            case 5006:
                //Resend
                service.retryCount++;
                if (service.retryCount <= service.maxRetryCount) {
                    service.handler.sendEmptyMessage(5007);
                } else {
                    //No Resend anymore
                    service.handler.sendEmptyMessage(5003);
                }
                break;
            case 5007:
                try {

                    // The reference is stored so the task can clear it when it ends; an exception
                    // from creating or starting the task is reported as the final failure 5003
                    // instead of a retry.
                    service.hamigameUploadTask = new HamigameUploadTask(service);
                    service.hamigameUploadTask.execute();

                } catch (Exception e) {
                    service.handler.sendEmptyMessage(5003);
                }
                break;
            case 6001:
                service.restart();
                break;
            case 6002:
                //Pause Uploading
                service.pauseUpload();
                break;
            case 7005: {
                for (int i = service.clients.size() - 1; i >= 0; i--) {
                    try {
                        service.clients.get(i).send(Message.obtain(null, 7005));
                    } catch (RemoteException e) {
                        service.clients.remove(i);
                    }
                }
                // Relaying 7005 and then posting 7016 moves from a successful status check
                // straight into the CDN upload.
                service.handler.sendEmptyMessage(7016);
                break;
            }
            case 7006: {
                service.isUploading = false;
                // Each terminal failure case clears isUploading, calls uploadFailed with its
                // pipeline tag and sends its own code followed by 7011 or 9011, the same closing
                // code the matching success case sends.
                service.uploadFailed("Hami");
                for (int i = service.clients.size() - 1; i >= 0; i--) {
                    try {
                        service.clients.get(i).send(Message.obtain(null, 7006));
                        service.clients.get(i).send(Message.obtain(null, 7011));
                    } catch (RemoteException e) {
                        service.clients.remove(i);
                    }
                }
                break;
            }
            case 7007: {
                Bundle bundle = msg.getData();
                for (int i = service.clients.size() - 1; i >= 0; i--) {
                    try {
                        Message sendMsg = Message.obtain(null, 7007, null);
                        sendMsg.setData(bundle);
                        service.clients.get(i).send(sendMsg);
                    } catch (RemoteException e) {
                        service.clients.remove(i);
                    }
                }
                break;
            }
            case 7008: {
                service.isUploading = false;
                service.uploadFailed("Hami");
                for (int i = service.clients.size() - 1; i >= 0; i--) {
                    try {
                        service.clients.get(i).send(Message.obtain(null, 7008));
                        service.clients.get(i).send(Message.obtain(null, 7011));
                    } catch (RemoteException e) {
                        service.clients.remove(i);
                    }
                }
                break;
            }
            case 7010:
                service.finishRecording();
                break;
            case 7015: {
                //Start to check upload status
                service.statusCheckTask = new StatusCheckTask(service);
                service.statusCheckTask.execute();
                break;
            }
            case 7016:
                try {

                    service.cdnUploadTask = new CdnUploadTask(service);
                    service.cdnUploadTask.execute();

                } catch (Exception e) {
                    service.handler.sendEmptyMessage(7008);
                }
                break;
            case 7018: {
                service.isUploading = false;
                Bundle bundle = msg.getData();
                for (int i = service.clients.size() - 1; i >= 0; i--) {
                    try {
                        // The success code clients see is 7009, not 7018, followed by 7011, and
                        // restart runs after all clients have been notified.
                        Message sendMsg = Message.obtain(null, 7009, null);
                        sendMsg.setData(bundle);
                        service.clients.get(i).send(sendMsg);
                        service.clients.get(i).send(Message.obtain(null, 7011));
                    } catch (RemoteException e) {
                        service.clients.remove(i);
                    }
                }
                service.restart();
                break;
            }
            case 7020: {
                for (int i = service.clients.size() - 1; i >= 0; i--) {
                    try {
                        service.clients.get(i).send(Message.obtain(null, 7020));
                    } catch (RemoteException e) {
                        service.clients.remove(i);
                    }
                }

                // msg.getData still holds the file name bundle set by CdnUploadTask, and it is
                // passed on to 7018 so that clients receive the name with 7009.
                Bundle bundle = msg.getData();
                Message sendMsg = Message.obtain(null, 7018, null);
                sendMsg.setData(bundle);
                service.handler.sendMessage(sendMsg);

                break;
            }
            case 7021: {
                //Resend
                service.retryCount++;
                // Reached after a failed CDN upload: within the limit the upload is retried with
                // 7016; otherwise 7008 ends the chain.
                if (service.retryCount <= service.maxRetryCount) {
                    service.handler.sendEmptyMessage(7016);
                } else {
                    //No Resend anymore
                    service.handler.sendEmptyMessage(7008);
                }
                break;
            }
            case 7022: {
                //Resend
                service.retryCount++;
                // Status check retries go back through 7015, and once the limit is passed 7006
                // ends the chain.
                if (service.retryCount <= service.maxRetryCount) {
                    service.handler.sendEmptyMessage(7015);
                } else {
                    //No Resend anymore
                    service.handler.sendEmptyMessage(7006);
                }
                break;
            }
            case 8001:
                // The MediaProjection arrives in msg.obj and the recording options in the data
                // Bundle.
                service.startRecording((MediaProjection) msg.obj, msg.getData());
                break;
            case 8002:
                service.stopRecording(true);
                break;
            case 8003:
                service.cancelRecordingSave();
                break;
            case 8004: {
                // A daemon Timer fires RecordTimerTask first after one second and then every
                // second; a new task is built here, so its warning and limit flags start false.
                service.recordTimer = new Timer(true);
                service.recordTimer.schedule(new RecordTimerTask(service), 1000, 1000);

                for (int i = service.clients.size() - 1; i >= 0; i--) {
                    try {
                        service.clients.get(i).send(Message.obtain(null, 8004));
                    } catch (RemoteException e) {
                        service.clients.remove(i);
                    }
                }
                break;
            }
            case 8005: {
                // The running flag is cleared before forceStop, and clients then receive both 8005
                // and 8007.
                service.isServiceRunning = false;
                service.forceStop();
                for (int i = service.clients.size() - 1; i >= 0; i--) {
                    try {
                        service.clients.get(i).send(Message.obtain(null, 8005));
                        service.clients.get(i).send(Message.obtain(null, 8007));
                    } catch (RemoteException e) {
                        service.clients.remove(i);
                    }
                }
                break;
            }
            case 8011: {
                Bundle bundle = msg.getData();
                // Bundle.getBoolean returns false when isCheckUpload is absent.
                service.startUpload(bundle.getBoolean("isCheckUpload"));
                break;
            }
            case 9001:
                // replyTo is the Messenger that later broadcast loops send to, and 9002 removes it
                // again by equality.
                service.clients.add(msg.replyTo);
                break;
            case 9002:
                service.clients.remove(msg.replyTo);
                break;
            case 9005: {
                for (int i = service.clients.size() - 1; i >= 0; i--) {
                    try {
                        service.clients.get(i).send(Message.obtain(null, 9005));
                    } catch (RemoteException e) {
                        service.clients.remove(i);
                    }
                }
                // Once the video exists, 9016 starts the chunk loop using the offsets saved in
                // uploadSession.
                service.handler.sendEmptyMessage(9016);
                break;
            }
            case 9006: {
                service.isUploading = false;
                service.uploadFailed("FB");
                for (int i = service.clients.size() - 1; i >= 0; i--) {
                    try {
                        service.clients.get(i).send(Message.obtain(null, 9006));
                        service.clients.get(i).send(Message.obtain(null, 9011));
                    } catch (RemoteException e) {
                        service.clients.remove(i);
                    }
                }
                break;
            }
            case 9007: {
                //Send progress to clients
                Bundle bundle = msg.getData();
                for (int i = service.clients.size() - 1; i >= 0; i--) {
                    try {
                        Message sendMsg = Message.obtain(null, 9007, null);
                        sendMsg.setData(bundle);
                        service.clients.get(i).send(sendMsg);
                    } catch (RemoteException e) {
                        service.clients.remove(i);
                    }
                }
                //Keep Uploading
                service.handler.sendEmptyMessage(9016);
                break;
            }
            case 9008: {
                service.isUploading = false;
                service.uploadFailed("FB");
                for (int i = service.clients.size() - 1; i >= 0; i--) {
                    try {
                        service.clients.get(i).send(Message.obtain(null, 9008));
                        service.clients.get(i).send(Message.obtain(null, 9011));
                    } catch (RemoteException e) {
                        service.clients.remove(i);
                    }
                }
                break;
            }
            case 9010:
                // Interruption acts in two ways: a running chunk task is cancelled, which makes
                // its onCancelled post 9008, and the flag makes the next 9016 post 9008 instead of
                // uploading. Exceptions from cancel are ignored.
                service.isUploadInterrupted = true;
                try {
                    if (service.chunkUploadTask != null)
                        service.chunkUploadTask.cancel(true);
                } catch (Exception ex) {
                    // ignore
                }
                break;
            case 9014: {
                service.isUploading = false;
                service.uploadFailed("FB");
                for (int i = service.clients.size() - 1; i >= 0; i--) {
                    try {
                        service.clients.get(i).send(Message.obtain(null, 9014));
                        service.clients.get(i).send(Message.obtain(null, 9011));
                    } catch (RemoteException e) {
                        service.clients.remove(i);
                    }
                }
                break;
            }
            case 9015: {
                //Create Video
                service.videoCreateTask = new FbVideoCreateTask(service);
                // The task's reply replaces uploadSession, so later 9016 runs read their offsets
                // from the created video's session.
                service.videoCreateTask.execute();
                break;
            }
            case 9016:
                //Upload Chunk
                try {
                    if (service.isUploadInterrupted) {
                        // The flag is cleared as it is consumed, so one interruption fails only
                        // one pass of the loop.
                        service.isUploadInterrupted = false;
                        service.handler.sendEmptyMessage(9008);

                    } else {
                        // HamiGamingPause receives the tag and the current start_offset before
                        // each chunk. getLong parses offsets stored either as numbers or as
                        // numeric strings, and a missing key or a null session throws into the
                        // 9008 failure.
                        service.HamiGamingPause("FB", service.uploadSession.getLong("start_offset"));
                        // Equal offsets mean nothing is left to send; for example, start 5000000
                        // and end 5000000 skip the chunk task, reset retryCount so the finishing
                        // call gets its own retry budget, and post 9017.
                        if (service.uploadSession.getLong("start_offset") != service.uploadSession.getLong("end_offset")) {
                            service.chunkUploadTask = new FbChunkUploadTask(service);
                            service.chunkUploadTask.execute();

                        } else {
                            service.retryCount = 0;
                            service.handler.sendEmptyMessage(9017);
                        }
                    }
                } catch (Exception e) {
                    service.handler.sendEmptyMessage(9008);
                }
                break;
            case 9017: {
                //Finish upload video
                service.fbUploadTask = new FbUploadTask(service);
                service.fbUploadTask.execute();
                break;
            }
            case 9018: {
                service.isUploading = false;
                Bundle bundle = msg.getData();
                for (int i = service.clients.size() - 1; i >= 0; i--) {
                    try {
                        // Clients receive 9009 with the file name bundle, then 9011, before
                        // restart runs.
                        Message sendMsg = Message.obtain(null, 9009, null);
                        sendMsg.setData(bundle);
                        service.clients.get(i).send(sendMsg);
                        service.clients.get(i).send(Message.obtain(null, 9011));
                    } catch (RemoteException e) {
                        service.clients.remove(i);
                    }
                }
                service.restart();
                break;
            }
            case 9019: {
                service.isUploading = false;
                service.uploadFailed("FB");
                for (int i = service.clients.size() - 1; i >= 0; i--) {
                    try {
                        service.clients.get(i).send(Message.obtain(null, 9019));
                        service.clients.get(i).send(Message.obtain(null, 9011));
                    } catch (RemoteException e) {
                        service.clients.remove(i);
                    }
                }
                break;
            }
            case 9020:
                //Upload Chunk Fail, Resend
                service.retryCount++;
                // A failed chunk is retried from the offsets last saved, since 9016 reads
                // uploadSession again, and the count returns to 0 after a chunk succeeds.
                if (service.retryCount <= service.maxRetryCount) {
                    service.handler.sendEmptyMessage(9016);
                } else {
                    //No Resend anymore
                    service.handler.sendEmptyMessage(9008);
                }
                break;
            case 9021:
                //Resend
                service.retryCount++;
                if (service.retryCount <= service.maxRetryCount) {
                    // Video creation retries go back to 9015, and beyond the limit 9006 ends the
                    // chain.
                    service.handler.sendEmptyMessage(9015);
                } else {
                    //No Resend anymore
                    service.handler.sendEmptyMessage(9006);
                }
                break;
            case 9022:
                //Resend
                service.retryCount++;
                if (service.retryCount <= service.maxRetryCount) {
                    // Finishing retries go back to 9017, and beyond the limit 9019 ends the chain.
                    service.handler.sendEmptyMessage(9017);
                } else {
                    //No Resend anymore
                    service.handler.sendEmptyMessage(9019);
                }
                break;
            default:
                // Unknown codes go to the base Handler, whose handleMessage does nothing.
                super.handleMessage(msg);
        }
    }


}
