/*
 * Registers a Velocity command of the form deploy <type> <template> that starts a Docker Compose
 * stack from a template directory. Running it checks a permission for that exact type and
 * template, looks for a docker-compose.yml under dataDir/compose/<type>/<template>, and passes
 * that file to StackManager.deploy, whose result is sent to the sender as a message. Tab
 * completion reads the type-to-templates map and offers only types and templates the sender could
 * deploy, using the same permission string as execution.
 */
package net.pelbevo.got2.velocityDocker.commands;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.velocitypowered.api.command.BrigadierCommand;
import com.velocitypowered.api.command.CommandSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import net.pelbevo.got2.velocityDocker.StackManager;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.jetbrains.annotations.Nullable;

public class Deploy {
  private final Logger logger;
  /**
   * Maps each type to the template names listed under it. Only the suggestion providers read it;
   * execute checks the filesystem instead.
   */
  private final HashMap<String, List<String>> templates;
  private final Path dataDir;
  private final StackManager stackManager;

  public Deploy(Logger logger, HashMap<String, List<String>> templates, Path dataDir, StackManager stackManager) {
    this.logger = logger;
    this.templates = templates;
    this.dataDir = dataDir;
    this.stackManager = stackManager;
  }

  /**
   * Only the full three-word form has an executor, so "deploy" or "deploy <type>" on its own does
   * not run. The base node is hidden from senders without docker.compose.deploy.
   */
  public BrigadierCommand command() {
    return new BrigadierCommand(
      BrigadierCommand.literalArgumentBuilder("deploy")
        .requires(source -> source.hasPermission("docker.compose.deploy"))
        .then(
          BrigadierCommand.requiredArgumentBuilder("type", StringArgumentType.word())
            .suggests(this::suggestType)
            .then(
              BrigadierCommand.requiredArgumentBuilder("template", StringArgumentType.word())
                .suggests(this::suggestTemplate)
                .executes(this::execute)
            )
        ).build()
    );
  }

  private int execute(CommandContext<CommandSource> ctx) {
    String type = StringArgumentType.getString(ctx, "type");

    String template = StringArgumentType.getString(ctx, "template");

    // The node-level requirement only covers docker.compose.deploy. For example, type survival
    // with template lobby also needs docker.compose.deploy.survival.lobby. The method returns 1
    // even when it refuses.
    if (!ctx.getSource().hasPermission(String.format("docker.compose.deploy.%s.%s", type, template))) {
      ctx.getSource().sendMessage(Component.text("You do not have permission to deploy that template", NamedTextColor.RED));
      return 1;
    }

    // For example, type survival and template lobby resolve to
    // <dataDir>/compose/survival/lobby/docker-compose.yml.
    Path templateDir = dataDir.resolve("compose").resolve(type).resolve(template);
    if (!Files.isRegularFile(templateDir.resolve("docker-compose.yml"))) {
      ctx.getSource().sendMessage(Component.text("Could not find docker-compose.yml", NamedTextColor.RED));
      logger.warning(String.format("File not found: %s", templateDir.resolve("docker-compose.yml")));
      return 1;
    }

    logger.info(String.format("Started deployment of %s/%s", type, template));

    // The sender gets whatever message deploy returns. An IOException from deploy is rethrown
    // unchecked, so the sender gets no message on that path.
    try {
      ctx.getSource().sendMessage(stackManager.deploy(type, template, templateDir.resolve("docker-compose.yml"), ctx.getSource()));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return 1;
  }

  private CompletableFuture<Suggestions> suggestTemplate(CommandContext<CommandSource> ctx, SuggestionsBuilder suggestionsBuilder) {
    String type = StringArgumentType.getString(ctx, "type");

    // A type missing from the map gets no template suggestions. Execution does not look at this
    // map.
    @Nullable List<String> templates = this.templates.get(type);
    if (templates == null) return suggestionsBuilder.buildFuture();

    // While the template word is still being typed it may not be parsed into the context yet. In
    // that case every permitted template is offered; otherwise only those starting with the typed
    // prefix are.
    templates.stream()
      .filter(template -> !ctx.getArguments().containsKey("template") || template.startsWith(StringArgumentType.getString(ctx, "template")))
      .filter(template -> ctx.getSource().hasPermission(String.format("docker.compose.deploy.%s.%s", type, template)))
      .forEach(suggestionsBuilder::suggest);

    return suggestionsBuilder.buildFuture();
  }

  private CompletableFuture<Suggestions> suggestType(CommandContext<CommandSource> ctx, SuggestionsBuilder suggestionsBuilder) {
    // A type is offered only if at least one of its templates passes the per-template permission
    // check that execute performs.
    this.templates.keySet().stream()
      .filter(type -> !ctx.getArguments().containsKey("type") || type.startsWith(StringArgumentType.getString(ctx, "type")))
      .filter(type ->
        this.templates.get(type).stream().anyMatch(template -> ctx.getSource().hasPermission(String.format("docker.compose.deploy.%s.%s", type, template)))
      )
      .forEach(suggestionsBuilder::suggest);

    return suggestionsBuilder.buildFuture();
  }
}
