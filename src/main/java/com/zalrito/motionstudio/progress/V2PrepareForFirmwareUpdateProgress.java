/*
 * Prepares attached sensors and access points for a DFU firmware update as an Eclipse progress
 * runnable, and separately lists mounted volumes whose display names look like device drives. run
 * checks that the dfu-util executable is present, counts devices, switches any read-only access
 * point to write mode and waits for it to reset, then on parallel threads compares each device's
 * versions with versions taken from the image file names. Devices whose versions differ, or every
 * device when forceUpdate is set, are sent into bootloader mode, and after a delay a job collects
 * their DFU USB paths. The shared returnStatus carries failures, and on success it holds the path
 * list, padded at its front with placeholders for devices left alone.
 */
package com.zalrito.motionstudio.progress;

import com.zalrito.AP;
import com.zalrito.APDMException;
import com.zalrito.Device;
import com.zalrito.DockingStation;
import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.AP_;
import com.zalrito.motionstudio.device.proxy.gen.com.apdm.DockingStation_;
import com.zalrito.motionstudio.util.Console;
import com.zalrito.motionstudio.util.DfuGetUSBPathsJob;
import com.zalrito.motionstudio.util.LoggingUtil;
import com.zalrito.motionstudio.util.V2FirmwareUtil;
import com.zalrito.swig.config_value_t;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileSystemView;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class V2PrepareForFirmwareUpdateProgress implements IRunnableWithProgress{
	/**
	 * Image files to install; each name decides which version it is compared against and supplies
	 * the new version string.
	 */
	List<File> firmwareFiles;
	/**
	 * Candidate device volumes: on Linux the entries of /media and /mnt, on Windows the file
	 * system roots not described as disconnected, and on any other OS the entries of /Volumes,
	 * keeping only those whose system display name matches volumeNameRegex; the list is empty when
	 * nothing matches.
	 */
	public static ArrayList<File> getV2Drives(){
		ArrayList<File>v2Drives = new ArrayList<File>();
		List<File> files = new ArrayList<File>();
		String os = System.getProperty("os.name");
		// Linux needs an exact match while Windows is detected by substring below, and anything
		// else falls through to the /Volumes scan.
		if(os.equals("Linux")){
			File mediaDirectory = new File("/media");
			if(mediaDirectory.exists()){
				files.addAll(Arrays.asList(mediaDirectory.listFiles()));
			}
			File mntDirectory = new File("/mnt");
			if(mntDirectory.exists()){
				files.addAll(Arrays.asList(mntDirectory.listFiles()));
			}
			for(File file : files){
				String volumeName = FileSystemView.getFileSystemView().getSystemDisplayName(file);
				Console.writeToDebugConsole("getSystemDisplayName : "+volumeName);
				boolean validVolumeName = Pattern.matches(volumeNameRegex,volumeName);
				if(validVolumeName){
					v2Drives.add(file);
				}
			}
			return v2Drives;
		}
		if( System.getProperty("os.name").contains("Windows")){
			files.addAll(Arrays.asList(File.listRoots()));
			for(File file : files){
				String typeName = FileSystemView.getFileSystemView().getSystemTypeDescription(file);
				// A root with a null type description, or one containing "Disconnected", is
				// skipped before its display name is read.
				if(typeName != null && !typeName.contains("Disconnected")){
					String volumeName = FileSystemView.getFileSystemView().getSystemDisplayName(file);
					Console.writeToDebugConsole("getSystemDisplayName : "+volumeName);
					Console.writeToDebugConsole("getSystemTypeDescription : "+typeName);
					boolean validVolumeName = Pattern.matches(volumeNameRegex,volumeName);
					if(validVolumeName){
						v2Drives.add(file);
					}
				}

			}
			return v2Drives;
		}
		File volumesDirectory = new File("/Volumes");
		if(volumesDirectory.exists()){
			files.addAll(Arrays.asList(volumesDirectory.listFiles()));
		}

		for(File file : files){
			String volumeName = FileSystemView.getFileSystemView().getSystemDisplayName(file);
			Console.writeToDebugConsole("getSystemDisplayName : "+volumeName);
			boolean validVolumeName = Pattern.matches(volumeNameRegex,volumeName);
			if(validVolumeName){
				v2Drives.add(file);
			}
		}
		return v2Drives;
	}
	/**
	 * Pattern.matches needs the whole name to match, so any prefix is allowed but "XI-" or "AP-"
	 * must be followed by at least one digit: "AP-1234 (E:)" matches, "XI-abc" does not.
	 */
	static String volumeNameRegex = "(.*)?(XI|AP)-[0-9]+.*";
	long deviceId;
	ReturnStatus returnStatus;
	boolean forceUpdate;
	/**
	 * Wraps the single image file in a new list so run treats both constructors alike.
	 */
	public V2PrepareForFirmwareUpdateProgress(ReturnStatus returnStatus, File firmwareFile, boolean forceUpdate) {
		this.returnStatus = returnStatus;
		this.firmwareFiles = new ArrayList<File>();
		this.firmwareFiles.add(firmwareFile);
		this.forceUpdate = forceUpdate;
	}
	/**
	 * Keeps the caller's list itself, which run later iterates from several threads at once.
	 */
	public V2PrepareForFirmwareUpdateProgress(ReturnStatus returnStatus, List<File> firmwareFiles, boolean forceUpdate) {
		this.returnStatus = returnStatus;
		this.firmwareFiles = firmwareFiles;
		this.forceUpdate = forceUpdate;
	}

	/**
	 * A failure return leaves returnStatus marked as failed, a cancelled run returns without
	 * touching it further, and only a run that reaches the end stores the path list.
	 */
	@Override
	public void run(final IProgressMonitor monitor) throws InvocationTargetException,InterruptedException {
		monitor.beginTask("Preparing devices for firmware update", 8);

		monitor.subTask("Looking for firmware update application");
		String os = System.getProperty("os.name");
		String executable;
		// Only "Linux" and "Mac OS X" use the bare name; every other OS, including Windows, gets
		// the ".exe" suffix.
		if(os.equals("Linux")||os.equals("Mac OS X")){
			executable = "dfu-util";
		} else { 
			executable = "dfu-util.exe";
		}
		String pathToDfuUtil = V2FirmwareUtil.getDFUPath()+File.separator+executable;
		File dfuUtil = new File(pathToDfuUtil);
		// Stops before any device is touched, so no device is put into bootloader mode when the
		// updater is absent.
		if(!dfuUtil.exists()){
			LoggingUtil.logError("Could not find dfu-util application at: "+pathToDfuUtil);
			returnStatus.setFailure("Could not find the firmware update application. Expecting to find it here: "+pathToDfuUtil+" . Check to see if your anti-virus software quarantined this file.");
			return;
		}

		final List<String> usbPaths = new ArrayList<String>();

		monitor.subTask("Looking for sensors");
		int numSensors = 0;
		try {
			numSensors = DockingStation_.getNumAttached();
		} catch (APDMException e) {
			LoggingUtil.logError("Error encountered detecting sensors", e);
			returnStatus.setFailure("Error encountered detecting sensors",e);
			return;
		}
		monitor.worked(1);

		if(monitor.isCanceled()){
			return;
		}

		monitor.subTask("Looking for access points");
		int numAPs = 0;
		try {
			numAPs = AP_.getNumAPsAttached();
		} catch (APDMException e) {
			LoggingUtil.logError("Error encountered detecting access points", e);
			returnStatus.setFailure("Error encountered detecting access points",e);
			return;
		}
		monitor.worked(1);

		if(monitor.isCanceled()){
			return;
		}

		monitor.subTask("Checking write mode on attached Access Points");
		// Cleared so that after the joins a failure on returnStatus means only that at least one
		// access point was found read-only; these threads call setFailure as a shared flag, not to
		// report an error.
		returnStatus.clear();
		final List<Thread> workingThreads = new ArrayList<Thread>();
		for(int i=0;i<numAPs;i++){
			final int iAP = i;
			final Thread thread = new Thread(new Runnable(){
				@Override
				public void run() {
					AP ap = null;
					try {
						ap = AP_.openAPByIndex(iAP);
						// A mount mode of 0 means the access point is already writable, so it is
						// closed and left as it is.
						long readOnly = ap.cmd_config_get_v2(config_value_t.CONFIG_V2_MOUNT_MODE);
						if(readOnly == 0){
							ap.close();
							return;
						}

						// The flag is raised before the writes, so an access point whose reset
						// then throws still triggers the wait below.
						returnStatus.setFailure();
						ap.cmd_config_set_v2(config_value_t.CONFIG_V2_MOUNT_MODE, 0);
						ap.cmd_config_commit();
						ap.reset_into_firmware();
						ap.close();
					} catch (APDMException e) {
						LoggingUtil.logError("Error encountered checking whether access point "+(iAP+1)+" is set for read only mode", e);
						if(ap!=null){
							try {
								ap.close();
							} catch (APDMException e1) {
								e1.printStackTrace();
							}
						}
					}
				}
			});
			thread.start();
			workingThreads.add(thread);
		}
		for(Thread thread : workingThreads){
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		workingThreads.clear();

		// Clears the flag and counts down twenty one-second sleeps in the subtask text; an
		// interrupt here leaves run as InterruptedException.
		if(returnStatus.failure()){
			returnStatus.clear();
			for(int iTime=20;iTime>0;iTime--){
				monitor.subTask("Resetting access point(s) to set write mode. "+iTime+"s");
				Thread.sleep(1000);
			}
		}

		monitor.worked(1);

		if(monitor.isCanceled()){
			return;
		}

		monitor.subTask("Checking existing firmware versions");
		// Synchronized because the per-device threads add to these lists concurrently; a
		// DockingStation placed in sensorsNeedingUpdate stays open for the bootloader step, while
		// the others are closed at once.
		final List<DockingStation> sensorsNeedingUpdate = Collections.synchronizedList(new ArrayList<DockingStation>());
		final List<DockingStation> sensorsNotNeedingUpdate = Collections.synchronizedList(new ArrayList<DockingStation>());
		// One ReturnStatus per thread, shared by the sensor and access point checks, so errors
		// from both are merged after all threads finish.
		final List<ReturnStatus> returnStatuses = new ArrayList<ReturnStatus>();
		for(int i=0;i<numSensors;i++){
			final int iSensor = i;
			final ReturnStatus finalReturnStatus = new ReturnStatus();
			returnStatuses.add(finalReturnStatus);
			Thread thread = new Thread(new Runnable(){
				@Override
				public void run() {
					DockingStation ds = null;
					try {
						ds = DockingStation_.openByIndex(iSensor);
						boolean sensorNeedsUpdate = false;
						// With forceUpdate the comparisons are skipped and every sensor that opens
						// is queued.
						if(!forceUpdate){
							for(File imageFile : firmwareFiles){
								// The name tests run in order, so a name containing both
								// "bootloader" and "firmware" is compared only as a bootloader
								// image.
								if(imageFile.getName().contains("bootloader")){
									// Any exception, such as a name with no dot or a current
									// version shorter than 8 characters, is swallowed and that
									// image then does not mark the sensor for update.
									try {
										Device device = ds.getAttachedDevice();
										String currentBootloaderVersion = String.valueOf(device.cmd_bootloader_version());
										// The new version is the second dot-separated part of the
										// file name, and the whole current bootloader number is
										// compared with it as text.
										String newFirmwareVersion = imageFile.getName().split("\\.")[1];
										if(!currentBootloaderVersion.equals(newFirmwareVersion)){
											sensorNeedsUpdate = true;
										}
									}catch (Exception e) { }
								}else if(imageFile.getName().contains("firmware")){
									try {
										// For "firmware.abcdefgh.bin" the new version is
										// "abcdefgh"; the current version is cut to its first 8
										// characters so both sides have that length.
										String currentFirmwareVersion = ds.getFirmwareVersion().toString().substring(0, 8);
										String newFirmwareVersion = imageFile.getName().split("\\.")[1];

										if(!currentFirmwareVersion.equals(newFirmwareVersion)){
											sensorNeedsUpdate = true;
										}
									} catch (Exception e) { }
								}else if(imageFile.getName().contains("actigraphy")){
									try {
										// Actigraphy images are compared only on sensors; in the
										// access point loop a name holding neither "bootloader"
										// nor "firmware" never marks the access point.
										String currentActigraphyFirmwareVersion = ds.getActigraphyFirmwareVersion().toString().substring(0, 8);
										String newActigraphyFirmwareVersion = imageFile.getName().split("\\.")[1];
										if(!currentActigraphyFirmwareVersion.equals(newActigraphyFirmwareVersion)){
											sensorNeedsUpdate = true;
										}
									} catch (Exception e) { }
								}
							}
						}

						// Only these two lists receive a sensor; one that throws while being
						// checked lands in neither and its failure goes to its own status.
						if(sensorNeedsUpdate || forceUpdate){
							sensorsNeedingUpdate.add(ds);
						}else{
							sensorsNotNeedingUpdate.add(ds);
							ds.close();
						}

					} catch (Exception e) {
						LoggingUtil.logError("Error encountered checking whether sensor "+(iSensor+1)+"  requires a firmware update",e);
						finalReturnStatus.setFailure("Error encountered checking whether sensor "+(iSensor+1)+" requires a firmware update");
						if(ds!=null){
							try {
								ds.close();
							} catch (APDMException e1) {
								e1.printStackTrace();
							}
						}
					}
				}
			});
			thread.start();
			workingThreads.add(thread);
		}

		// Cancellation is checked once, after the sensor threads start but before any access point
		// is opened; it waits for those threads and closes the sensors they kept open.
		if(monitor.isCanceled()){
			for(Thread thread : workingThreads){
				try {
					thread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			for(DockingStation ds : sensorsNeedingUpdate){
				try {
					ds.close();
				} catch (APDMException e) {
					e.printStackTrace();
				}
			}
			return;
		}
		// Access points are checked the same way, on threads added to the same workingThreads
		// list, so the join below waits for both the sensor and the access point checks.
		final List<AP> APsNeedingUpdate = Collections.synchronizedList(new ArrayList<AP>());		
		final List<AP> APsNotNeedingUpdate = Collections.synchronizedList(new ArrayList<AP>());
		for(int i=0;i<numAPs;i++){
			final int iAP = i;
			final ReturnStatus finalReturnStatus = new ReturnStatus();
			returnStatuses.add(finalReturnStatus);
			final Thread thread = new Thread(new Runnable(){

				@Override
				public void run() {
					AP ap = null;
					try {
						ap = AP_.openAPByIndex(iAP);
						boolean apNeedsUpdate = false;
						if(!forceUpdate){
							for(File imageFile : firmwareFiles){
								if(imageFile.getName().contains("bootloader")){
									try {
										String currentBootloaderVersion = String.valueOf(ap.cmd_bootloader_version());
										String newFirmwareVersion = imageFile.getName().split("\\.")[1];
										if(!currentBootloaderVersion.equals(newFirmwareVersion)){
											apNeedsUpdate = true;
										}
									}catch (Exception e) { }
								}else if(imageFile.getName().contains("firmware")){
									try {
										String currentFirmwareVersion = ap.getVersion().substring(0, 8);
										String newFirmwareVersion = imageFile.getName().split("\\.")[1];

										if(!currentFirmwareVersion.equals(newFirmwareVersion)){
											apNeedsUpdate = true;
										}
									} catch (Exception e) { }
								}
							}
						}

						if(apNeedsUpdate || forceUpdate){
							APsNeedingUpdate.add(ap);
						}else{
							APsNotNeedingUpdate.add(ap);
							ap.close();
						}
					} catch (APDMException e) {
						LoggingUtil.logError("Error encountered checking whether access point "+(iAP+1)+"  requires a firmware update",e);
						finalReturnStatus.setFailure("Error encountered checking whether access point "+(iAP+1)+" requires a firmware update");
						if(ap!=null){
							try {
								ap.close();
							} catch (APDMException e1) {
								e1.printStackTrace();
							}
						}
					}
				}

			});
			thread.start();
			workingThreads.add(thread);
		}
		for(Thread thread : workingThreads){
			try {
				thread.join();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}

		workingThreads.clear();

		String errorMessage = "";
		// Each failing status appends its message and calls setFailure with the text gathered so
		// far and that status's exception, so the last call holds every message.
		for(ReturnStatus status : returnStatuses){
			if(!status.success()){
				errorMessage += status.getMessage()+"\n";
				returnStatus.setFailure(errorMessage,status.getException());
			}
		}

		monitor.worked(1);

		// On a check failure or a cancel, the devices still held open for update are closed before
		// returning.
		if(!returnStatus.success() || monitor.isCanceled()){
			for(DockingStation ds : sensorsNeedingUpdate){
				try {
					ds.close();
				} catch (APDMException e) {
					e.printStackTrace();
				}
			}
			for(AP ap : APsNeedingUpdate){
				try {
					ap.close();
				} catch (APDMException e) {
					LoggingUtil.logError("Error encountered closing access point", e);
				}
			}
			return;
		}

		if(!returnStatus.success()){
			return;
		}

		// Both are reset here because returnStatuses is reused to collect the bootloader step's
		// results.
		returnStatus.clear();
		returnStatuses.clear();


		monitor.subTask("Putting "+(numSensors+numAPs)+" devices into bootloader mode");
		for(int i=0;i!=sensorsNeedingUpdate.size();i++){
			final int iSensor = i;
			final ReturnStatus finalReturnStatus = new ReturnStatus();
			returnStatuses.add(finalReturnStatus);
			final DockingStation finalSensor = sensorsNeedingUpdate.get(iSensor);
			final Thread thread = new Thread(new Runnable(){

				@Override
				public void run() {
					try {
						// The sensor is closed in finally whether or not the command succeeds,
						// since nothing after this step uses its handle.
						finalSensor.getAttachedDevice().cmd_enter_bootloader("movewatch");
					} catch (APDMException e) {
						LoggingUtil.logError("Error putting sensor into bootloader mode", e);
						finalReturnStatus.setFailure("Error putting sensor into bootloader mode");
					}finally{
						try {
							finalSensor.close();
						} catch (APDMException e) {
							e.printStackTrace();
							LoggingUtil.logError("Error closing access poing after failing to put it into bootloader mode", e);
						}
					}
				}
			});
			thread.start();
			workingThreads.add(thread);
		}
		for(int i=0;i<APsNeedingUpdate.size();i++){
			final int iAP = i;
			final ReturnStatus finalReturnStatus = new ReturnStatus();
			returnStatuses.add(finalReturnStatus);
			final AP finalAP = APsNeedingUpdate.get(iAP);
			final Thread thread = new Thread(new Runnable(){

				@Override
				public void run() {
					try {
						// Access points use reset_into_bootloader here, while the write-mode step
						// used reset_into_firmware.
						finalAP.reset_into_bootloader();
					} catch (APDMException e) {
						LoggingUtil.logError("Error putting access point into bootloader mode", e);
						finalReturnStatus.setFailure("Error putting access point into bootloader mode");
					}finally{
						try {
							finalAP.close();
						} catch (APDMException e) {
							e.printStackTrace();
							LoggingUtil.logError("Error closing access poing after failing to put it into bootloader mode", e);
						}
					}
				}
			});
			thread.start();
			workingThreads.add(thread);
		}
		for(Thread thread : workingThreads){
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		workingThreads.clear();

		errorMessage = "";
		for(ReturnStatus status : returnStatuses){
			if(!status.success()){
				errorMessage += status.getMessage()+"\n";
				returnStatus.setFailure(errorMessage,status.getException());
			}
		}

		if(!returnStatus.success()){
			return;
		}

		monitor.worked(1);

		if(monitor.isCanceled()){
			return;
		}

		int nDevicesNeedingUpdate = APsNeedingUpdate.size()+sensorsNeedingUpdate.size();
		if(nDevicesNeedingUpdate>0){
			// Waits 10 seconds plus 400 ms per device before asking for USB paths; for 3 devices
			// that is 10000 + 1200 = 11200 ms, and an interrupt is printed and the run goes on.
			int wait = 10000 + 400*nDevicesNeedingUpdate;
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}


		monitor.subTask("Getting device USB paths");
		// The job fills usbPaths, and joining blocks until it finishes, so the list is complete
		// before placeholders are added.
		Job job = DfuGetUSBPathsJob.run(usbPaths);
		try {
			job.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		monitor.worked(1);

		if(monitor.isCanceled()){
			return;
		}

		// Placeholder paths for devices that are not being updated
		for(AP ap : APsNotNeedingUpdate){
			// Each add at index 0 prepends, so sensor placeholders end up ahead of access point
			// ones: with one access point and two sensors skipped, the list starts "-2", "-2",
			// "-1" followed by the DFU paths.
			usbPaths.add(0, "-1");
		}
		for(DockingStation sensor : sensorsNotNeedingUpdate){
			usbPaths.add(0, "-2");
		}
		
		// The caller reads the paths from returnStatus; this line is reached only when no failure
		// or cancel returned earlier.
		returnStatus.setReturnObject(usbPaths);
	}
}
