/*
 * Restarts the appliance service by running an operating-system-specific script command, after
 * first stopping the Tomcat session manager behind the caller's session. On Windows, an update
 * command runs first, and if it fails the method returns false without stopping or restarting
 * anything. Elsewhere the update step is skipped. The restart either runs in the calling thread
 * and returns the command's outcome, or runs on a daemon thread after a five-second delay while
 * the method returns true at once. Both commands are built once, in the static block, from the
 * script directory.
 */
package com.vmware.idm.util;

import com.tricipher.tacsag.common.Const;
import com.vmware.horizon.common.utils.CommandUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Manager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TomcatUtils {

  private static final Logger log = LoggerFactory.getLogger(TomcatUtils.class);

  /**
   * Three-element argument array in which index 2 holds the actual shell command, which is why
   * index 2 is what gets logged.
   */
  private static String[] APPLIANCE_SERVICE_RESTART_CMD;

  /**
   * Null on non-Windows deployments, which makes restartApplianceService skip the update step
   * entirely.
   */
  private static String[] APPLIANCE_SERVICE_UPDATE_CMD;

  private static final long RESTART_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(5);

  static {
    if (Const.isWindowsDeployment) {
      // The script path is wrapped in quotes so that a directory containing spaces stays a single
      // token for cmd /c.
      String serviceBat = "\"" + Paths.get(Const.scriptDirectory, "horizonService.bat").toString() + "\"";
      APPLIANCE_SERVICE_RESTART_CMD = new String[] {"cmd", "/c", serviceBat + " restart-background"};
      APPLIANCE_SERVICE_UPDATE_CMD = new String[] {"cmd", "/c", serviceBat + " update"};
    } else {
      // nohup, the trailing & and the output redirection let bash return while the restart script
      // keeps running in the background, with its output captured in the log file.
      String restartCommand = "nohup sudo " + Paths.get(Const.scriptDirectory, "horizonService.sh")
              + " restart > /usr/local/horizon/log/serviceCmd.log 2>&1 &";
      APPLIANCE_SERVICE_RESTART_CMD = new String[] {"/bin/bash", "-c", restartCommand};
      APPLIANCE_SERVICE_UPDATE_CMD = null;
    }
  }

  public boolean restartApplianceService(HttpServletRequest request) {
    return restartApplianceService(request, false);
  }

  public boolean restartApplianceService(HttpServletRequest request, boolean async) {
    if (APPLIANCE_SERVICE_UPDATE_CMD != null) {
      log.info("Executing command {}", APPLIANCE_SERVICE_UPDATE_CMD[2]);
      try {
        CommandUtils.executeCommand(APPLIANCE_SERVICE_UPDATE_CMD);
        log.info("Command '{}' returned succeeded", APPLIANCE_SERVICE_UPDATE_CMD[2]);
      }
      catch (IOException e) {
        log.info("Command '{}' returned {}", APPLIANCE_SERVICE_UPDATE_CMD[2], e.getMessage());
        return false;
      }
    }
    // Runs in both modes, so in async mode the session manager is already stopped before the
    // delayed restart begins.
    stopSessionManager(request);
    if (async) {
      Thread restartThread = new Thread(() -> {
        try {
          // An interrupt only cuts the delay short and is logged; the restart still runs
          // afterwards.
          Thread.sleep(RESTART_DELAY_MILLIS);
        }
        catch (InterruptedException e) {
          log.debug("restart sleep interrupted: " + e.getMessage());
        }
        doRestart();
      });
      // A daemon thread does not keep the JVM alive if the process begins shutting down during the
      // delay.
      restartThread.setDaemon(true);
      restartThread.start();
      // True here only means the thread was started, not that the restart command succeeded.
      return true;
    }
    return doRestart();
  }

  private boolean doRestart() {
    log.info("Executing command {}", APPLIANCE_SERVICE_RESTART_CMD[2]);
    try  {
      CommandUtils.executeCommand(APPLIANCE_SERVICE_RESTART_CMD);
      log.info("Command '{}' returned succeeded", APPLIANCE_SERVICE_RESTART_CMD[2]);
      return true;
    }
    catch (IOException e) {
      log.info("Command '{}' returned {}", APPLIANCE_SERVICE_RESTART_CMD[2], e.getMessage());
      return false;
    }
  }

  private void stopSessionManager(@Nonnull HttpServletRequest request) {
    log.debug("Attempting to stop the session manager.");
    // Returning early only skips stopping the manager; the restart still proceeds.
    if (request == null) {
      log.info("Cannot stop the session manager, request is null");
      return;
    }
    // getSession() creates a new session if the request has none, so there is always a facade to
    // inspect.
    HttpSession session = request.getSession();
    if (session instanceof org.apache.catalina.session.StandardSessionFacade) {

      try {
        // The facade hides the wrapped session, so read it reflectively to reach its manager.
        Field facadeSessionField = org.apache.catalina.session.StandardSessionFacade.class.getDeclaredField("session");
        facadeSessionField.setAccessible(true);
        org.apache.catalina.session.StandardSession stdSession = (org.apache.catalina.session.StandardSession)facadeSessionField.get(session);
        Manager manager = stdSession.getManager();
        // Only managers that extend LifecycleBase can be stopped here; any other type is logged
        // and left running.
        if (manager instanceof org.apache.catalina.util.LifecycleBase) {
          try {
            log.debug("Stopping session manager.");
            ((org.apache.catalina.util.LifecycleBase)manager).stop();
            log.debug("Done stopping the session manager.");
          } catch (org.apache.catalina.LifecycleException e) {
            log.error("Failed to stop the session manager: {}", e.getMessage());
          }
        } else {
          log.info("Cannot stop the session manager, unsupported manager type: " + manager.getClass().getCanonicalName());
        }
      } catch (NoSuchFieldException|IllegalAccessException e) {
        log.error("Exception while accessing the session manager: {}", e.getMessage());
      }
    } else {
      log.info("Cannot stop the session manager, unsupported session type: " + session.getClass().getCanonicalName());
    }
  }
}
