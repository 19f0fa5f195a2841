// Stands in for the velteRa editor plug-in (com.veltera.plugins.editor), which is not available.
package com.veltera.plugins.editor.debug;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;

/**
 * Debug target of a velteRa program run in debug mode. The velteRa debugger itself is not part of
 * this stand-in: the target only follows the debugged process, which it can terminate; it has no
 * threads and supports no suspending, breakpoints or memory access.
 */
public class VelteraDebugTarget extends DebugElement implements IDebugTarget {

	private static final String MODEL_ID = "com.veltera.plugins.editor.debug";

	private final String name;
	private final IProcess process;
	private final ILaunch launch;

	/**
	 * Creates the target of process; project, host, port and the two further numbers would
	 * configure the velteRa debugger and are not used by the stand-in.
	 */
	public VelteraDebugTarget(String name, IProject project, IProcess process, String host, int port, int unused1,
			int unused2, ILaunch launch) {
		super(null);
		this.name = name;
		this.process = process;
		this.launch = launch;
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return this;
	}

	@Override
	public ILaunch getLaunch() {
		return launch;
	}

	@Override
	public String getModelIdentifier() {
		return MODEL_ID;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IProcess getProcess() {
		return process;
	}

	@Override
	public IThread[] getThreads() {
		return new IThread[0];
	}

	@Override
	public boolean hasThreads() {
		return false;
	}

	/** Breakpoints of the project are not supported. */
	@Override
	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		return false;
	}

	@Override
	public boolean canTerminate() {
		return process.canTerminate();
	}

	@Override
	public boolean isTerminated() {
		return process.isTerminated();
	}

	/** Terminates the debugged process. */
	@Override
	public void terminate() throws DebugException {
		process.terminate();
		fireTerminateEvent();
	}

	@Override
	public boolean canResume() {
		return false;
	}

	@Override
	public boolean canSuspend() {
		return false;
	}

	@Override
	public boolean isSuspended() {
		return false;
	}

	@Override
	public void resume() {
	}

	@Override
	public void suspend() {
	}

	@Override
	public void breakpointAdded(IBreakpoint breakpoint) {
	}

	@Override
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	@Override
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	@Override
	public boolean canDisconnect() {
		return false;
	}

	@Override
	public void disconnect() {
	}

	@Override
	public boolean isDisconnected() {
		return false;
	}

	@Override
	public boolean supportsStorageRetrieval() {
		return false;
	}

	@Override
	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
		throw new DebugException(new Status(IStatus.ERROR, MODEL_ID, DebugException.NOT_SUPPORTED,
				"Memory access is not supported", null));
	}
}
