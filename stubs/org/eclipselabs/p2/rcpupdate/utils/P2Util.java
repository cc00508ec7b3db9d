// Stand-in for org.eclipselabs.p2.rcpupdate.utils.P2Util (the p2 RCP update helper, served by no
// registry): it only checks for updates through p2's UpdateOperation and installs nothing.
package org.eclipselabs.p2.rcpupdate.utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UpdateOperation;

public class P2Util {

	private static final String ID = "org.eclipselabs.p2.rcpupdate";

	/**
	 * Resolves an update of the running profile's installed roots against the known
	 * repositories. Returns the resolution status: code UpdateOperation.STATUS_NOTHING_TO_UPDATE
	 * (10000) when there is nothing to update, severity ERROR or CANCEL when the check failed.
	 * The monitor may be null.
	 */
	public static IStatus checkForUpdates(IProvisioningAgent agent, IProgressMonitor monitor) {
		SubMonitor sub = SubMonitor.convert(monitor, "Checking for application updates", 100);
		ProvisioningSession session = new ProvisioningSession(agent);
		// The operation defaults to the running profile (IProfileRegistry.SELF).
		UpdateOperation operation = new UpdateOperation(session);
		IStatus status = operation.resolveModal(sub.newChild(100));
		sub.done();
		// Without a profile (an installation not made by p2) p2 forms no change request and answers
		// OK; nothing can be updated then.
		if (status.isOK() && status.getCode() != UpdateOperation.STATUS_NOTHING_TO_UPDATE
				&& operation.getProfileChangeRequest() == null) {
			return new Status(IStatus.INFO, ID, UpdateOperation.STATUS_NOTHING_TO_UPDATE,
					"Nothing to update: the running installation has no p2 profile with units to update.", null);
		}
		return status;
	}
}
