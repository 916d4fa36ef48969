import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* The launch, scene 1002 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchTest
{
	@BeforeClass
	public static void toLaunch() throws Exception
	{
		Phone.toMainMenu();
		Phone.enableCheats();
		Phone.toMap();
		Phone.toClimb();
		Phone.key('*');
		Phone.waitFor("state", 1001);
		Phone.wait(() -> GameState.phase == 5);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("state", 1002);
	}

	@Test
	public void a_fireLaunchesTheAgentIntoTheTargets() throws Exception
	{
		assertTrue(Phone.wait(() -> GameState.launchPhase == 1));
		Phone.wait(() -> (GameEngine.particle.x >> 16) > 300);
		Phone.key(Phone.FIRE);
		for (int i = 0; i < 40 && GameState.launchPhase == 1; i++)
		{
			System.out.println("state " + GameEngine.particleState + " x " + (GameEngine.particle.x >> 16) + " y " + (GameEngine.particle.y >> 16) + " v " + GameEngine.velocityX + "," + GameEngine.velocityY + " hits " + GameEngine.hits + " destroyed " + GameEngine.getDestroyed());
			Thread.sleep(250);
		}
		assertTrue(GameEngine.getDestroyed() > 0);
	}
}
