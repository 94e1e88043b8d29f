/*
 * Scheduled by the handler's 8004 case to run once a second on a Timer thread, it computes whole
 * seconds elapsed since service.startTime. It sends clients a one-time 8012 warning and, at the
 * limit, a one-time 8013 followed by stopRecording(true). It then passes the time to onRecordTime
 * and sends each client an 8010 message with the file name, start time and elapsed seconds. The
 * two flags live in each task instance, so every new task starts with neither the warning nor the
 * stop sent.
 */
package com.galvonex.tlcsl.screenrecordlib;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import java.util.Calendar;
import java.util.TimerTask;

class RecordTimerTask extends TimerTask {

    final UploadFacebookService service;

    RecordTimerTask(UploadFacebookService service) {
        this.service = service;
        warningSent = false;
        limitReached = false;
    }

    private boolean warningSent = false;
    private boolean limitReached = false;

    @Override
    public void run() {

        // Integer division truncates, so 899999 ms elapsed gives 899 and the stop waits for the
        // next tick, at about 900999 ms, which gives 900.
        int recTime = (int) ((Calendar.getInstance().getTimeInMillis() - service.startTime) / 1000);
        // 810 s is 13.5 minutes and 900 s is 15 minutes. Between the two, 8012 is sent once; from
        // 900 on, 8013 is sent once and stopRecording is called with true.
        if (recTime >= 810) //if more than 13.5 mins, display warning
        {
            if (recTime >= 900) //if more than limit, stop
            {
                if (!limitReached) //only proc one time
                {
                    // Iterating from the end lets remove(i) drop a client whose send failed
                    // without shifting the indices still to be visited.
                    for (int i = service.clients.size() - 1; i >= 0; i--) {
                        try {
                            service.clients.get(i).send(Message.obtain(null, 8013));
                        } catch (RemoteException e) {
                            service.clients.remove(i);
                        }
                    }
                    limitReached = true;
                    service.stopRecording(true);
                }
            } else if (!warningSent) //only warning once
            {
                for (int i = service.clients.size() - 1; i >= 0; i--) {
                    try {
                        service.clients.get(i).send(Message.obtain(null, 8012));
                    } catch (RemoteException e) {
                        service.clients.remove(i);
                    }
                }
                warningSent = true;
            }
        }

        service.onRecordTime(recTime);
        //Report elapsed time
        Bundle bundle = new Bundle();
        bundle.putString("FileName", service.fileName);
        bundle.putLong("StartTime", service.startTime);
        bundle.putInt("RecordTime", recTime);

        for (int i = service.clients.size() - 1; i >= 0; i--) {
            try {
                Message msg = Message.obtain(null, 8010, null);
                msg.setData(bundle);
                service.clients.get(i).send(msg);
            } catch (RemoteException e) {
                service.clients.remove(i);
            }
        }
    }
}
