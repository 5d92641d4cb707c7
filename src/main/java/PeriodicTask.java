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
		if (target.state == 1){
			target.handleInput();
			target.tick();
		} else if (target.state == 0){
			target.blinkPrompt();
			target.resumeGame();
		} else if (target.state == 2){
			target.resetToTitle();
		}
	}
}
