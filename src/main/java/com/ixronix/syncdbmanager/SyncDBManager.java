/*
 * Runs two repeating jobs, each on its own java.util.Timer thread. The first job builds a summary
 * of the local database through ExportQuerySummary and, only when that succeeds, uploads the
 * result with UploadSyncRemote. The second job polls the menu endpoint taken from SyncConfig and
 * reloads the local menu tables through SyncMenu. start creates the three workers, links the
 * uploader to the summary object, and schedules both jobs to run at once and then at fixed delays.
 * stop cancels both timers.
 */
package com.ixronix.syncdbmanager;

import com.ixronix.abstractsummarydb.AbstractSummaryDB;
import com.ixronix.abstractsyncremote.AbstractSyncRemote;
import com.ixronix.exportquerysummary.ExportQuerySummary;
import com.ixronix.syncconfig.SyncConfig;
import com.ixronix.syncmenu.SyncMenu;
import com.ixronix.uploadsyncremote.UploadSyncRemote;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class SyncDBManager {

    private static final Logger _logger = Logger.getLogger(SyncDBManager.class);
    
    private int _syncInterval;
    private Timer _timer1;
    private Timer _timer2;
    private AbstractSummaryDB _summaryDatabase;
    private AbstractSyncRemote _syncRemote;
    private SyncMenu _syncMenu ; 
    /**
     * Both periods are in milliseconds and must be positive, or Timer.schedule throws
     * IllegalArgumentException.
     */
    public void start(int interval, int interval2) {
        _logger.info("current dir = " + Paths.get(".").toAbsolutePath().normalize().toString());
        _summaryDatabase = new ExportQuerySummary();
        _syncMenu = new SyncMenu() ; 
        _syncRemote = new UploadSyncRemote();

        // The cast holds because the field was just given an ExportQuerySummary, and the uploader
        // reports each finished upload back to this object.
        _syncRemote.setDBSummary((ExportQuerySummary) _summaryDatabase);
        _syncInterval = interval;
        _timer1 = new Timer();
        _timer2 = new Timer();
        
        _timer1.schedule(new TimerTask() {
            @Override
            public void run() {
                timerSlots();
            }
        }, 0, interval);
        // Only IOException is caught here; an unchecked exception from either task ends that
        // Timer's thread and all its later runs.
        _timer2.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    timerSlots2();
                } catch (IOException ex) {
                    _logger.error("timerSlots2.ex = " + ex.getMessage(), ex);
                }
            }
        }, 0, interval2);
    }

    /**
     * Must follow start, since both timers are null until then. cancel lets a task that is already
     * running finish but stops any further runs.
     */
    public void stop() {
        _timer1.cancel();
        _timer1.purge();
        _timer2.cancel();
        _timer2.purge();
    }

    public void timerSlots() {

        // Returns quietly if called before start has created the workers.
        if (_summaryDatabase == null || _syncRemote == null)
            return;
        
        _logger.info("before sumary");
        if (_summaryDatabase.sumary()) {
            _logger.info("sumary success");
            _syncRemote.syncToRemote();
        } else {
            _logger.info("sumary failed");
        }
    }

    
    public void timerSlots2() throws IOException {

        if (_syncMenu == null)
            return;
        
        _syncMenu.processSyncMenu(SyncConfig.getInstance().getPostGetMenuUrl()) ; 
    }

    public AbstractSummaryDB getSummaryDatabase() {
        return _summaryDatabase;
    }
}
