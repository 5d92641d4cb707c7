import java.util.TimerTask;

// ------------------------------------------------------------------
// Timer task: runs the work of the current state on each tick
// ------------------------------------------------------------------
class PeriodicTask extends TimerTask
{
	Tatk target;
	
	public PeriodicTask(Tatk t){
		target = t;
	}
	
	public void run(){
		// Runs on the Timer's background thread; each tick runs at most one branch, chosen by
		// target.state.
		if (target.state == target.stateGame){
			target.handleInput();
			target.tick();
		} else if (target.state == target.stateTitle){
			target.blinkPrompt();
			target.startFromTitle();
		} else if (target.state == 2){
			target.resetToTitle();
		}
	}
}
