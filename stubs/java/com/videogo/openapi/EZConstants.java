// Stand-in for the camera platform's SDK: pan/tilt commands, each with the direction that the
// open API's ptz calls take, and the start and stop actions.
package com.videogo.openapi;

public class EZConstants {
    public enum EZPTZCommand {
        EZPTZCommandUp(0), EZPTZCommandDown(1), EZPTZCommandLeft(2), EZPTZCommandRight(3);

        private final int command;

        EZPTZCommand(int command) {
            this.command = command;
        }

        public int getCommand() {
            return command;
        }
    }

    public enum EZPTZAction {
        EZPTZActionSTART, EZPTZActionSTOP
    }
}
