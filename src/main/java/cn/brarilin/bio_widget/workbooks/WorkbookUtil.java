package cn.brarilin.bio_widget.workbooks;

public class WorkbookUtil {
    public static final String createSafeSheetName(String nameProposal) {
        return createSafeSheetName(nameProposal, ' ');
    }

    /**
     * takes a proposed sheet name and returns a legal name. if an illegal char, replaceChar is used
     * Unicode 0000 or 0003 are replaced as well
     *
     * @param nameProposal the proposed sheet name
     * @param replaceChar  the char to replace any invalid characters in the proposed sheet name
     * @return returns a sheet name guaranteed to be valid.
     */
    public static final String createSafeSheetName(String nameProposal, char replaceChar) {
        // Null and empty input return fixed placeholder names instead of failing.
        if (nameProposal == null) {
            return "null";
        }
        if (nameProposal.length() < 1) {
            return "empty";
        }
        // Names are cut to at most 31 characters before checking, so a 40-character title keeps
        // only its first 31.
        int length = Math.min(31, nameProposal.length());
        String nameToBe = nameProposal.substring(0, length);
        StringBuilder result = new StringBuilder(nameToBe);
        for (int j = 0; j < length; j++) {
            char ch = result.charAt(j);
            switch (ch) {
                case 0:
                case 3:
                    result.setCharAt(j, replaceChar);
                    break;
                case '/':
                case '\\':
                case '*':
                case '?':
                case ':':
                case '[':
                case ']':
                    result.setCharAt(j, replaceChar);
                    break;
                // An apostrophe is allowed inside the name, but not at its first or last position.
                case '\'':
                    //if it is the first or last char, replace it
                    if ((j == 0) || (j == length - 1)) {
                        result.setCharAt(j, replaceChar);
                    }
                    break;
            }
        }
        return result.toString();
    }
}
