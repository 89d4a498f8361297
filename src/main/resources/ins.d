Capture the hidden picture by walling in parts of the board.
Move with the arrow keys or with 2, 4, 6 and 8; 1, 3, 7 and 9 move on a diagonal.
Leave the wall to draw a line, and close it on the wall. The side with fewer enemies is walled in and its part of the picture shows. Enemies and blocks inside it are captured for extra points.
Capture 90% of the board before the clock runs out to clear the level. Every cleared picture is kept in the gallery.
An enemy on you or on your open line, a bullet, or the end of the clock costs a life.
Catch the bonus target for a life, a shield, more speed, more time or 500 points.
A soft key pauses the game. From the pause menu you can resume, restart, change the options or save and leave.
