#include <stdio.h>

/* 引数と、入力から読んだ一行を表示する */
int main(int argc, char **argv)
{
	char line[256];
	int i;

	for (i = 1; i < argc; i++)
		printf("arg %d: %s\n", i, argv[i]);
	printf("input? ");
	fflush(stdout);
	if (fgets(line, sizeof line, stdin))
		printf("read: %s", line);
	return 0;
}
