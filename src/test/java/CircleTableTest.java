/*
 * Checks both tables at the quarter-turn angles 0, 1608, 3217, 4825 and 6434, including the last
 * index, 6434, where each value must round to exactly 0, 1024 or -1024.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CircleTableTest
{
    @Test
    public void quarterTurnsGiveTheUnitCircleScaledBy1024()
    {
        CircleTable circle = new CircleTable();
        int[] angles = {0, 1608, 3217, 4825, 6434};
        int[] sines = {0, 1024, 0, -1024, 0};
        int[] cosines = {1024, 0, -1024, 0, 1024};
        for (int i = 0; i < angles.length; i++)
        {
            assertEquals("sin " + angles[i], sines[i], circle.sin(angles[i]));
            assertEquals("cos " + angles[i], cosines[i], circle.cos(angles[i]));
        }
    }
}
