// Stand-in for androidx.work's WorkerWrapper: one worker's run, known by identity.
package androidx.work.impl;

public class WorkerWrapper {}
