// Stand-in of the Bukkit API (stubs/): only what SovietLogin calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
	/** The tasks that run on the console server's ticks until they are cancelled. */
	public static final List<BukkitRunnable> tasks = new ArrayList<>();
	private long wait;
	private long period;

	public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
		wait = delay;
		this.period = period;
		tasks.add(this);
		return new BukkitTask() {
		};
	}

	public void cancel() {
		tasks.remove(this);
	}

	/** The console server calls it once a tick. */
	public static void tick() {
		for (BukkitRunnable task : new ArrayList<>(tasks)) {
			if (tasks.contains(task) && --task.wait < 0) {
				task.wait = task.period - 1;
				task.run();
			}
		}
	}
}
