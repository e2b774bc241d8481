/*
 * Updates the installed TeamCity integration features through p2 in a background job. It collects
 * the group units in the running profile whose ids start with a feature prefix and uninstalls
 * them. It then loads the update site derived from the configured server URL and installs the
 * latest units with the same ids from it. Each resolve and apply step adds its result to one
 * MultiStatus, and a failure after the uninstall has been applied reverts the profile to its
 * earlier timestamp. Outcomes are shown by short follow-up jobs that post dialogs to the display
 * thread, and success offers a workbench restart.
 */
package jetbrains.teamcity.ui.actions;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jetbrains.buildServer.util.CollectionsUtil;
import jetbrains.buildServer.util.Converter;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.ui.util.DecoratingStatus;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.operations.UninstallOperation;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

@SuppressWarnings("restriction")
public class UpdatePluginAction_v36 extends Action {

  public UpdatePluginAction_v36() {}
  
  /**
   * Property key read from each installed unit to show its readable name in the success dialog.
   */
  private static final String ECLIPSE_EQUINOX_P2_FEATURE_PROP_NAME = "org.eclipse.equinox.p2.name";
  /**
   * Id prefix: only installed group units whose id starts with it are treated as TeamCity features
   * to replace.
   */
  private static final String JETBRAINS_TEAMCITY_FEATURE_SELECTOR = "jetbrains.teamcity.feature";
  /**
   * Serves as the job name and as the title of both result dialogs.
   */
  private static final String UPDATE_TEAM_CITY_INTEGRATION_UI_ACTION_NAME = 
    "Update JetBrains TeamCity Integration for Eclipse";


  /**
   * Builds the update job and hands it to the display thread, so this method returns at once and
   * all p2 work runs on the job's own thread.
   */
  public void run() {
    Job update = new Job(UPDATE_TEAM_CITY_INTEGRATION_UI_ACTION_NAME) {
      protected IStatus run(IProgressMonitor monitor) {
        try {
          
          // Gathers the child status of each step in order, so the final status shows how far the
          // update got.
          MultiStatus status = new MultiStatus("jetbrains.teamcity.core", 0, "Updating TeamCity plugin", null);
  
          Collection<IInstallableUnit> allTeamCityFeatures = getExistingFeatures(monitor);
          log(String.format("TeamCity features found: %s", allTeamCityFeatures));
  
          // The repository URI comes from the server URL the IDE is configured with, so features
          // are taken from that server's update site.
          URI teamcityRepoUri = Util.getUpdateSite(Activator.getDefault().getIDE().getServerURL());
          
          log(String.format("Using '%s' TeamCity Artifact Repository", teamcityRepoUri));
  
          ProvisioningUI provisioning = ProvisioningUI.getDefaultUI();
          
          // Uninstall old plugin
          UninstallOperation uninstall = provisioning.getUninstallOperation(
            allTeamCityFeatures,
            new URI[] {teamcityRepoUri});
          // Resolving only computes a plan and leaves the profile unchanged, so a failure here
          // returns without needing a revert.
          IStatus s = uninstall.resolveModal(monitor);
          status.add(new DecoratingStatus("Uninstall Resolve status: ", s));
          if (!s.isOK()) {
            return error(status);
          }
          // The old features are uninstalled before the repository is loaded; a later failure
          // reverts to the profile state that the uninstall started from.
          long before = uninstall.getProvisioningPlan().getProfile().getTimestamp();
          // The plan is applied through the engine directly, so the next step runs only after the
          // profile has actually changed.
          s = apply(uninstall.getProvisioningPlan(), monitor);
          status.add(new DecoratingStatus("Uninstall Apply status: ", s));
          if (!s.isOK()) {
            return error(status);
          }
  
          IMetadataRepository metadata = provisioning.loadMetadataRepository(teamcityRepoUri, false, monitor);
          if (metadata == null) {
            status.add(Util.createStatus(
              IStatus.ERROR,
              new StringBuilder("Failed to load repository at ").append(teamcityRepoUri).toString()));
            // Reverting here reinstalls the features the uninstall step removed.
            return revert(before, status, monitor);
          }
          
          // Units are matched by id, so the newest of the repository's units with the same ids is
          // what gets installed.
          Set<IInstallableUnit> toInstall = metadata.query(
            getCompoundQueryForUnits(allTeamCityFeatures), 
            monitor).toUnmodifiableSet();
          
          log(new StringBuilder("Resolved units to install: ").append(toInstall).toString());
          
          // Install new plugin
          InstallOperation op = provisioning.getInstallOperation(toInstall, new URI[] {teamcityRepoUri});
          s = op.resolveModal(monitor);
          status.add(new DecoratingStatus("Install Resolve status: ", s));
          if (!s.isOK()) {
            // The MultiStatus returned by revert also holds the revert result, and error logs and
            // reports all of it.
            return error(revert(before, status, monitor));
          }
  
          s = apply(op.getProvisioningPlan(), monitor);
          status.add(new DecoratingStatus("Install Apply status: ", s));
          
          log(new StringBuilder("Updating status:\t").append(status.toString()).toString());
  
          // Only the install apply status decides success; ok lists the installed units and offers
          // a restart.
          if (s.isOK()) {
            return ok(toInstall, status);
          }
  
          return error(revert(before, status, monitor));
        } catch (Exception e) {
          // Any exception, including one thrown during a revert, ends the job with a status built
          // from it and shows no error dialog.
          return Util.createStatus(e);
        }
      }
    };

    final IProgressService progressService = PlatformUI.getWorkbench().getProgressService();
    
    // asyncExec runs the runnable later on the display thread, so the job is scheduled only after
    // run has returned.
    Display.getDefault().asyncExec(new Runnable() {
      @Override
			public void run() {
        // The job is attached to the progress dialog before it is scheduled, so the dialog is in
        // place when the job starts.
        progressService.showInDialog(null, update);
        update.schedule();
      }
    });
  }
  
  @NotNull
  private IQuery<IInstallableUnit> getCompoundQueryForUnits(@NotNull Collection<IInstallableUnit> allTeamCityFeatures) {
    // Maps each installed feature to a query for the latest unit with its id; for example, two
    // installed features give two queries.
    List<IQuery<IInstallableUnit>> queries = CollectionsUtil.convertCollection(allTeamCityFeatures, new Converter<IQuery<IInstallableUnit>, IInstallableUnit>() {
      @Override
			public IQuery<IInstallableUnit> createFrom(@NotNull IInstallableUnit source) {
        return QueryUtil.createLatestQuery(QueryUtil.createIUQuery(source.getId()));
      }
    });
    // Passing false joins the queries with "or", so a unit matching any one of the ids is
    // returned.
    return QueryUtil.createCompoundQuery(queries, false);
  }

  private static void log(String message) {
		Debug.getInstance().log(Debug.DEBUG_UPDATER, message);
  }

	private static void log(Throwable e) {
		Debug.getInstance().log(Debug.DEBUG_UPDATER, e);
	}

  /**
   * Logs the status to the plugin log and returns it unchanged, so callers can return it as the
   * job result; the dialog comes from a separate job that only posts to the display thread.
   */
  private IStatus error(final IStatus status) {
    Activator.getDefault().getLog().log(status);
    Job err = new Job("Error reporting") {

      protected IStatus run(IProgressMonitor monitor) {
        Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
            MessageDialog.openError(null /*parent*/,
              UPDATE_TEAM_CITY_INTEGRATION_UI_ACTION_NAME,
              String.format("Update failed: %s", status.getMessage()));
          }
        });
        // The reporting job itself ends with OK; the failure is carried by the status returned to
        // the caller.
        return Status.OK_STATUS;
      }
    };
    err.schedule();
    return status;
  }

  /**
   * Works like error: it returns the given status and shows the result from a separate job posting
   * to the display thread.
   */
  private IStatus ok(final Set<IInstallableUnit> units, final IStatus status) {
    Job ok = new Job("Update status reporting") {
      protected IStatus run(IProgressMonitor monitor) {
        Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
            StringBuilder message = new StringBuilder();
            message.append("Update succeed. The following units(s) installed:\n");
            for(IInstallableUnit unit : units) {
              Version newVersion = unit.getVersion();
              // A unit without this property yields null, which StringBuilder appends as the text
              // "null".
              String featureName = unit.getProperty(ECLIPSE_EQUINOX_P2_FEATURE_PROP_NAME);
              message.append(" - ")
                .append(featureName).append(" ").append(newVersion).append("\n");
            }
            message.append("\nThe operation completion requires restarting the workbench.\nRestart now?");
            boolean isOk = 
              MessageDialog.openQuestion(null /*parent*/,
                UPDATE_TEAM_CITY_INTEGRATION_UI_ACTION_NAME, 
                message.toString());
            // A restart is requested only when the user answers yes; on no the dialog closes and
            // nothing more happens.
            if (isOk) {
              PlatformUI.getWorkbench().restart();
            }
          }
        });
        return Status.OK_STATUS;
      }
    };
    ok.schedule();
    return status;
  }

  /**
   * Runs the plan with the default phase set on the engine taken from the provisioning agent, and
   * returns the engine's status.
   */
  private IStatus apply(IProvisioningPlan plan, IProgressMonitor monitor) {
    BundleContext bundleContext = Activator.getDefault().getBundle().getBundleContext();
    IEngine engine = (IEngine) getService(bundleContext, IEngine.SERVICE_NAME);
    return engine.perform(plan, PhaseSetFactory.createDefaultPhaseSet(), monitor);
  }

  /**
   * Brings back the profile state of the given timestamp, so a failed update keeps the old features.
   */
  private IStatus revert(long timestamp, MultiStatus status, IProgressMonitor monitor) {
    BundleContext bundleContext = Activator.getDefault().getBundle().getBundleContext();
    IProfileRegistry registry = (IProfileRegistry) getService(bundleContext, IProfileRegistry.class.getName());
    IPlanner planner = (IPlanner) getService(bundleContext, IPlanner.SERVICE_NAME);
    // The diff plan leads from the current self profile to its snapshot at the timestamp. For
    // example, if the uninstall removed A and the install added B, the plan removes B and adds A
    // back.
    IProvisioningPlan plan = planner.getDiffPlan(registry.getProfile(IProfileRegistry.SELF),
      registry.getProfile(IProfileRegistry.SELF, timestamp), monitor);
    // The revert result goes into the same MultiStatus, so the caller's status covers the whole
    // attempt.
    status.add(new DecoratingStatus("Revert status: ", apply(plan, monitor)));
    return status;
  }


  @Nullable
  private static Object getService(@NotNull BundleContext context, @NotNull String name) {
    // Yields null when no provisioning agent is registered; otherwise the reference is kept only
    // to release the service after the lookup.
    ServiceReference reference = context.getServiceReference(IProvisioningAgent.SERVICE_NAME);
    if (reference == null) {
      return null;
    }

    IProvisioningAgent result = getAgent(context);
    if (result == null) {
      return null;
    }

    try {
      return result.getService(name);
    }
    finally {
      // The finally block releases the reference even when the agent's lookup throws.
      context.ungetService(reference);
    }
  }

  @Nullable
  private static IProvisioningAgent getAgent(BundleContext context) {
     ServiceReference reference = context.getServiceReference(IProvisioningAgent.SERVICE_NAME);
    // The service object may still be null here if the agent became unavailable after the
    // reference was found.
    return reference == null ? null : (IProvisioningAgent) context.getService(reference);
  }

  @NotNull
  private static Collection<IInstallableUnit> getExistingFeatures(@NotNull IProgressMonitor monitor) throws CoreException {
    // The same monitor is passed to the profile query that follows.
    monitor.beginTask("Looking for installed plugin", 100);
    List<IInstallableUnit> out = new ArrayList<IInstallableUnit>();
    IProfileRegistry profileRegistry = (IProfileRegistry) getService(
      Activator.getDefault().getBundle().getBundleContext(), 
      IProfileRegistry.class.getName());

    IProfile profile = profileRegistry.getProfile(IProfileRegistry.SELF);

    // Selects every unit in the running profile, and the loop below filters them in Java.
    IQuery<IInstallableUnit>  query = QueryUtil.createIUAnyQuery();
    IQueryResult<IInstallableUnit> collector = profile.query(query, monitor);
    
    Iterator<IInstallableUnit> iterator = collector.iterator();
    while (iterator.hasNext()) {
      IInstallableUnit iu = iterator.next();
      // Both tests must pass: a unit whose id has the prefix but is not a group, such as a plain
      // bundle, is skipped.
      if (iu.getId().startsWith(JETBRAINS_TEAMCITY_FEATURE_SELECTOR)) {
        if (QueryUtil.isGroup(iu)) {
          out.add(iu);
        }
      }
    }
    return out;
  }
}
